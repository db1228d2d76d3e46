package com.cs.software.engine.kafka;

import java.io.InputStream;
import java.util.Properties;

/**
 * Kafka client settings, read from kafka-producer.properties on the class path.
 */
public class KafkaUtil {

	public static Properties getProducerProperties() throws Exception {
		Properties props = new Properties();
		try (InputStream in = KafkaUtil.class.getResourceAsStream("/kafka-producer.properties")) {
			// Without the file on the class path the stream is null and load throws.
			props.load(in);
		}
		return props;
	}
}
