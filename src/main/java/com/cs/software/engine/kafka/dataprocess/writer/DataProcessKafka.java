/*
 * Turns processed data blocks into Kafka messages. openOutput builds a string producer from
 * KafkaUtil's producer properties and takes the topic from the output map's "OutputTable" entry,
 * so it must run before processBlockDetail. processBlockDetail evaluates a block's active fields
 * through the engine into a map, hands sub-blocks back to the engine, and sends the map for a
 * block named "Kafka". closeOutput releases the producer.
 */
package com.cs.software.engine.kafka.dataprocess.writer;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.kafka.KafkaUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessKafka implements DataProcessWriterIntf {
	private static Logger cat = LoggerFactory.getLogger(DataProcessKafka.class.getName());
	
	private Producer<String, String> producer;
	
	protected Map<String, String> outputMap;
	protected String outputType;
	protected String topicName ;
	
	public void openOutput(DataProcessConfigIntf aConfig) throws Exception {
		outputMap = aConfig.getOutputMap();
		outputType = outputMap.get("OutputType");
		topicName = outputMap.get("OutputTable"); 

		Properties configProperties = KafkaUtil.getProducerProperties();
		
		producer = new KafkaProducer<String, String>(configProperties);
	}
	
	/**
	 * A field with a positive engine error code is stored under name + "_ERR" instead of its name.
	 * A required field that comes back null or "" gets error code 100 but keeps its entry. Any
	 * error text skips the count update and the sub-blocks, yet the map is still sent.
	 */
	public void processBlockDetail(DataProcessEngine anEngine, DataProcessBlock aBlock, int aCount) throws Exception {
   	 	Map<String, Object> dataMap = new HashMap<String, Object>();
   	 	
		String name = aBlock.getName();
		
		//always +1 count 
		Integer cb = anEngine.getCountBlockMap(name);
		// cb is the stored count plus one, or 1 when none is stored, and it is written back only
		// when no field failed.
		if(cb == null)
			cb = Integer.valueOf(1);
		else
			cb = Integer.valueOf(cb.intValue() + 1);

		List<DataProcessField> fields = aBlock.getFields(); 
		StringBuffer errorBuf = new StringBuffer();
		int size = fields.size();
		for(int i=0; i < size; i++)
		{
			anEngine.setSkipDateFormat(false);
			DataProcessField field = fields.get(i);
			
			if(field.isInactive())
				continue;
			
			anEngine.setErrorCode(0);
			String val = anEngine.processField(aBlock, field);
			dataMap.put(field.getName(), val);
			
			int errorCode = anEngine.getErrorCode();
			if(errorCode > 0)
			{
				dataMap.remove(field.getName());
				dataMap.put(field.getName() + "_ERR", val);
				
				errorBuf.append(" ");
				errorBuf.append(field.getName());
				// Code 200 is reported as a validation failure, and every other positive code as a
				// field level failure.
				if(errorCode == 200)
					errorBuf.append("=\"Validation failure\"");
				else
				{
					errorBuf.append("=\"Field level failure\"");
				}
				
			}
			else if( (val == null || val.equals("")) && field.isRequired() )
			{
				anEngine.setErrorCode(100);
				errorBuf.append(" ");
				errorBuf.append(field.getName());
				errorBuf.append("=\"Is Required\"");
			}
		}
		
		if(errorBuf.length() > 0)
		{
			cat.error("Error processing Data capture template: " + errorBuf.toString());
		}
		else
			anEngine.updateCountBlockMap(name, cb);
				
		
		List<DataProcessBlock> subBlocks = aBlock.getBlocks();
		size = subBlocks.size();
		int subCount = aCount + 1;
		
		//Sub blocks are only processed when this block had no field errors
		if(errorBuf.length() == 0)
		{
			for(int i=0; i < size; i++)
			{
				DataProcessBlock block = subBlocks.get(i);
				// Duplicate values are reset before the inactive check, so inactive sub-blocks are
				// reset too.
				block.resetDupValues();
				
				if(block.isInactive())
					continue;

				block.setParentCurrentLine(aBlock.getCurrentLine());

				if(block.isUseParentLine())
				{
					block.setCurrentLine(aBlock.getCurrentLine());
					block.setCurrentPage(aBlock.getCurrentPage());
				}

				// Sub-blocks go back to the engine one level deeper, for example with 2 when this
				// block was called with 1.
				anEngine.processBlock(block, subCount);
			}
		}
		
		if(errorBuf.length() > 0)
		{
			writeOutput("-->\n");
		}		
		
		if(aBlock.getName().equalsIgnoreCase("Kafka") )
		{
			 // Only a block named "Kafka" in any letter case is sent. The record has no key, its
			 // value is the map's toString form such as {NAME=A, AGE_ERR=x}, and the asynchronous
			 // send's result is not checked.
			 ProducerRecord<String, String> rec = new ProducerRecord<String, String>(topicName, dataMap.toString());
		     producer.send(rec);            
		}
 
	}
	
	public void writeHeaderOutput() throws Exception {
	}
	
	public void writeOutput(String anOutputString)  throws Exception{
	}
 
	public FileUtilIntf getFileUtil()
	{
		return null;
	}

	public void closeOutput() throws Exception {
		// KafkaProducer.close waits for sends still in flight before it releases the producer.
		if(producer != null)
			producer.close();
		
		System.out.println("Conversion to Kafka Messages is Complete");
	}
	
}
