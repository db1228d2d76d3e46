/*
 * Tests the Kafka writer by running a template whose OutputTable is a new topic, then reading that
 * topic back with a plain KafkaConsumer. send returns each message's text in the order it is
 * polled. The tests check the field text inside each message.
 */
package com.cs.software.engine.kafka;

import static com.cs.software.TestSupport.config;
import static com.cs.software.TestSupport.run;
import static com.cs.software.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the Kafka broker of the producer's settings running (.ci/run starts it).
 */
class KafkaTest {

  @TempDir
  Path dir;

  private List<String> send(String aTemplate, Path anInput, int aCount) throws Exception {
    // A random topic per call keeps messages from earlier runs or other tests out of the result.
    String topic = "test-" + UUID.randomUUID();
    run(config(dir, "kafka", "OutputTable", topic), aTemplate, anInput);
    Properties props = new Properties();
    // The consumer connects to the same brokers the producer is configured with.
    props.put("bootstrap.servers", KafkaUtil.getProducerProperties().getProperty("bootstrap.servers"));
    // A group id never used before, together with earliest, makes the consumer read from the start
    // of the topic, including messages sent before it subscribed.
    props.put("group.id", topic);
    props.put("auto.offset.reset", "earliest");
    List<String> messages = new ArrayList<>();
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
      consumer.subscribe(List.of(topic));
      long end = System.currentTimeMillis() + 30000;
      // Polls until aCount messages arrive or 30 seconds pass. On timeout fewer messages are
      // returned, and the size assertion shows the list.
      while (messages.size() < aCount && System.currentTimeMillis() < end) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
          messages.add(record.value());
        }
      }
    }
    return messages;
  }

  @Test
  void csvRowsBecomeMessages() throws Exception {
    List<String> messages = send("examples/template-kafka.json", Path.of("examples/lookup.csv"), 3);
    assertEquals(3, messages.size(), messages.toString());
    // The amount is expected with two decimals, 1250.00.
    assertTrue(messages.get(0).contains("CODE=RED") && messages.get(0).contains("AMOUNT=1250.00") && messages.get(0).contains("GROUPNAME=COLOR"), messages.get(0));
    assertTrue(messages.get(1).contains("DESCRIPTION=Deep blue, dark"), messages.get(1));
    assertTrue(messages.get(2).contains("STARTDATE=2026-03-10"), messages.get(2));
  }

  @Test
  void failedFieldIsSentUnderErrNameAndNextRowIsNot() throws Exception {
    Path csv = write(dir, "counts.csv", "Code,Count", "A,x", "B,2");
    // The Count "x" in row A cannot be read as a number.
    List<String> messages = send("src/test/resources/kafka/failed-field.json", csv, 2);
    assertEquals(2, messages.size(), messages.toString());
    // The value that failed is still sent, under COUNT_ERR in row A's message. Row B, which comes
    // next, carries a normal COUNT and no _ERR field.
    assertTrue(messages.get(0).contains("COUNT_ERR=x") && messages.get(0).contains("CODE=A"), messages.get(0));
    assertTrue(messages.get(1).contains("COUNT=2") && messages.get(1).contains("CODE=B") && !messages.get(1).contains("_ERR"), messages.get(1));
  }
}
