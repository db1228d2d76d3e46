package com.cs.software.engine.dataprocess;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the blocks, variables, SQL and mapping tables of one template, and saves itself as
 * indented JSON.
 */
public class DataProcessTemplate implements DataProcessTemplateIntf {

	private static final long serialVersionUID = 1L;
	private static final int DEF_ERROR_CODE = -9119;

	private Map<String, DataProcessSql> sqlMap = null;					// SQL Map
	private Map<String, DataProcessField> variableMap = null;			// Top level variable map
	private List<DataProcessField> variableList = null;				// Top level variable list
	private List<DataProcessBlock> blocksList;						// Store the block in List
	private Map<String, DataProcessBlock> blocks;						// Block Map
	protected Map<String, Map<String, String>> mappingTable = new HashMap<String, Map<String, String>>();				// Map Table{name, map, to}
	private Map<String, DataProcessSql> mapSql;
	protected Set<String> mapLoaded;
	private Map<String, String> templateMap;
	
	// Other data	
	private String outputFileName;
	private String inputDateFormat;
	private String inputFileType;
	private String dataFlowName;
	
	private String rootBlock;
	private boolean newTemplate;
	
	public DataProcessTemplate( )
	{
		sqlMap = new HashMap<String, DataProcessSql>();
		mapLoaded = new HashSet<String>();
		mapSql = new HashMap<String, DataProcessSql>();
		variableMap = new HashMap<String, DataProcessField>();
		variableList = new ArrayList<DataProcessField>();
		blocks = new HashMap<String, DataProcessBlock>();
		blocksList = new ArrayList<DataProcessBlock>();
	}
	
	/**
	 * This method will check for any file header wanted by the template.
	 * The headers wanted by the template should be within the aFileHeader
	 * @param aFileHeader Current header that will be updated with the aliases
	 */
	public void setHeadersToFile(Map<String, Integer> aFileHeader) {
		
		// First we need to get the top level fields
		setHeadersFields(aFileHeader, this.variableList);
		
		// Now go through all the blocks 
		int count = this.blocksList.size();
		for (int i = 0; i < count; i++) {
			DataProcessBlock block = this.blocksList.get(i);
			setHeadersFields(aFileHeader, block.getFields());
		}
	}

	
	/**
	 * This will search though the list of fields and find the aliases in the aFileHeader. Then
	 * it will add the first alias of the field as the key
	 * @param aFileHeader 
	 * @param aFields
	 */
	public void setHeadersFields(Map<String, Integer> aFileHeader, List<DataProcessField> aFields) {
		
		if ( aFields == null ) {
			return;
		}
		
		// Now see if the field is in the file header
		int fieldCount = aFields.size();
		// Only the first alias found in the header counts for each field.
		for (int x = 0; x < fieldCount; x++) {
			DataProcessField field = aFields.get(x);
			String tmpList[] = field.getAliasName();
			if(tmpList != null){
				for(int z = 0;z < tmpList.length; z++){
					// Header keys are looked up in upper case, so aFileHeader must hold upper-case
					// names.
					String tmpUpper = tmpList[z].toUpperCase();
					Integer pos = aFileHeader.get(tmpUpper);
					if ( pos != null ) {
						// When the match is the first alias, the key is already there; otherwise
						// the first alias gets the same column position.
						if(z > 0){
							aFileHeader.put(tmpList[0].toUpperCase(), pos);
						}							
						break;
					}
				}
			}
		} // end for
	}

	public boolean isNewTemplate() {
		return newTemplate;
	}

	public void setNewTemplate(boolean aFlag){
		this.newTemplate = aFlag;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public void setOutputFileName(String aFileName) {
		this.outputFileName = aFileName;
	}

	public String getInputFileType() {
		return inputFileType;
	}

	public void setInputFileType(String aFileType) {
		this.inputFileType = aFileType;
	}

	public Map<String, String> getTemplateMap() {
		return templateMap;
	}

	public void setTemplateMap(Map<String, String> aTemplateMap) {
		this.templateMap = aTemplateMap;
	}

	
	@JsonIgnore
	public DataProcessSql getSql(String aSqlTag) {
		return (sqlMap.get(aSqlTag));
	}

	@JsonIgnore
	public Map<String, DataProcessSql> getDataProcessSql() {
		return sqlMap;
	}

	@JsonIgnore
	public DataProcessField getVariable(String aTag) {
		return variableMap.get(aTag);
	}


	/**
	 * Adds a block to its parent block, or under the root block name when it has no parent
	 * @param aBlock
	 * @throws Exception
	 */
	public void addBlock(DataProcessBlock aBlock) throws Exception {

		// Add the block where it belongs
		String name = aBlock.getName();
		String parent = aBlock.getParent();

		// Keep track of the root block
		if ( blocks.size() == 0) {
			rootBlock = name;				
		}
		
		// Add the child block to the parent; a later block without a parent is a child of the root
		if ( parent == null || parent.equals("") ) {
			parent = this.rootBlock;
			if ( blocks.size() == 0 ) {
				blocks.put(parent, aBlock);
			} else {
				this.blocks.get(parent).addBlock(aBlock);
			}
		} else {
			// Get the parent
			DataProcessBlock parentBlock = this.blocks.get(parent);
			// Parents must be added before their children, or this throws.
			if ( parentBlock == null ) {
				throw new Exception( "Missing parent block: " + parent );
			}
			parentBlock.addBlock(aBlock);
		}
		
		DataProcessBlock tmp = this.blocks.get(name);
		// A name seen before is stored under name plus occurrence, e.g. "Item" with occurrence "2"
		// becomes "Item2"; a later same-named block with the same occurrence overwrites that
		// entry.
		if ( tmp != null ) {
			String occ = aBlock.getOccurrence(); 
			blocks.put(name + occ, aBlock);		
		} else {
			blocks.put(name, aBlock);
		}
		
		// Store the block in a list in the order the blocks were added
		blocksList.add(aBlock);
	}
	

	/**
	 * Gets the next occurrence number for a block name
	 * @param aBlockName
	 * @return
	 */
	@JsonIgnore
	public String getNextOccurrence(String aBlockName) {

		int occ = 0;
		// Scans every block in insertion order; the result is the highest numeric occurrence for
		// the name plus one, e.g. occurrences "1" and "3" give "4", and no match gives "1".
		for(int i=0;i<this.blocksList.size();i++) {
			
			// Get the block
			DataProcessBlock tmp = this.blocksList.get(i);
			String name = tmp.getName();
			if ( name.equals(aBlockName) ) {
				String tmpOcc = tmp.getOccurrence();
				if ( tmpOcc != null ) {
					if ( tmpOcc.equals("") == false ) {
						// A non-numeric occurrence throws NumberFormatException.
						Integer tmpI = Integer.valueOf(tmpOcc);
						if ( tmpI > occ) {
							occ = tmpI;
						}
					}
				}
			}
		} // end for
		occ++;
		return Integer.toString(occ);
	}
	
	/**
	 * Return the root level block
	 * @return
	 */
	@JsonIgnore
	public DataProcessBlock getRootBlock() {
		return this.blocks.get(rootBlock);
	}

	@JsonIgnore
	public DataProcessBlock getBlock(String aBlockName) {
		return this.blocks.get(aBlockName);
	}
	
	/**
	 * Check to see if the mapping tables have been loaded
	 * @param aMapString
	 * @return
	 */
	public boolean isMapLoaded(String aMapString) {
		return mapLoaded.contains(aMapString);
	}
	
	/**
	 * Set the mapping table name as loaded
	 * @param aMapString
	 */
	public void setMapLoaded(String aMapString) {
		mapLoaded.add(aMapString);
	}
	
	/**
	 * Return the readmap sql object
	 * @param aMapString
	 * @return
	 */
	@JsonIgnore
	public DataProcessSql getMapSql(String aMapString) {
		return mapSql.get(aMapString);
	}

	/**
	 * This will look up the map named aName and return the value mapped from aFromValue.
	 * If there is no match the "default" mapping is used
	 * @param aName the table name
	 * @param aFromValue Map from value
	 * @return aFromValue if the map is not found or has neither a match nor a default, else the mapped value
	 */
	@JsonIgnore
	public String getMapValue(String aName, String aFromValue) {

		String tmp = null;
		
		// First get the map
		Map<String, String> data = mappingTable.get(aName);
		// An unknown table passes the input value through unchanged.
		if ( data == null ) {
			return (aFromValue);
		}
		
		// Now look for a match in the map
		tmp = data.get(aFromValue);
		if ( tmp == null ) {
			// Try to get the default mapping
			tmp = data.get("default");
			if ( tmp == null ) {
				return aFromValue;
			}
		}
		return (tmp);
	}

	/**
	 * Add a value to the mapping table
	 * @param aName
	 * @param aFromValue
	 * @param aToValue
	 */
	public void setMap(String aName, String aFromValue, String aToValue) {

		// First get the map
		Map<String, String> data = mappingTable.get(aName);
		// Tables are created on first use, so callers need not set them up.
		if ( data == null ) {
			data = new HashMap<String, String>();
			mappingTable.put(aName, data);
		}
		data.put(aFromValue, aToValue);
	}

	public String getInputDateFormat() {
		return inputDateFormat;
	}

	public void setInputDateFormat(String aDateFormat) {
		this.inputDateFormat = aDateFormat;
	}

	/**
	 * Save this template to the passed in file name
	 * @param aFileName
	 * @throws Exception
	 */
	public void saveTemplate(String aFileName) throws Exception {

		FileWriter fileWriter = new FileWriter(aFileName);
		BufferedWriter writer = new BufferedWriter(fileWriter);
		ObjectMapper objectMapper = new ObjectMapper();
		// INDENT_OUTPUT writes the template as readable, multi-line JSON.
		objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		objectMapper.writeValue(writer, this);	
		if ( writer != null ) {
			// Closing the BufferedWriter also closes the FileWriter beneath it, so the second
			// close only runs on an already closed writer.
			writer.close();
		}
		if ( fileWriter != null ) {
			fileWriter.close();
		}
		
	}

	/*
	 * Setters and Getters for JSON
	 */

	public List<DataProcessBlock> getBlockList() throws Exception {
		return this.blocksList;
	}
	
	/**
	 * Loading from JSON goes through addBlock, so list order must put each parent before its
	 * children and the first entry becomes the root.
	 */
	public void setBlockList(List<DataProcessBlock> aBlockList) throws Exception {

		for (int i = 0; i < aBlockList.size(); i++) {
			DataProcessBlock tmpBlock = aBlockList.get(i);
			this.addBlock(tmpBlock);
		}
	}

	public Map<String, Map<String, String>> getBlockMappingTable() throws Exception {
		return this.mappingTable;
	}
	
	public void setBlockMappingTable(Map<String, Map<String, String>> aMappingTable) throws Exception {
		// Clears the old table before the reference is replaced, so any map handed out earlier by
		// getBlockMappingTable ends up empty.
		if ( this.mappingTable != null ) {
			this.mappingTable.clear();
		}
		this.mappingTable = aMappingTable;
	}
	
	public List<DataProcessField> getBlockVariables() throws Exception {
		return this.variableList;
	}
	
	public void setBlockVariables(List<DataProcessField> aBlockList) throws Exception {

		// Appends instead of replacing, so calling this twice duplicates the list; a repeated name
		// keeps only the last field in the map.
		for (int i = 0; i < aBlockList.size(); i++) {
			DataProcessField field = aBlockList.get(i);
			this.variableMap.put(field.getName(), field);
			this.variableList.add(field);
		}
	}
	
	public List<DataProcessSql> getBlockSql() throws Exception {
		// Order follows the HashMap, not the order the SQL was added.
		List<DataProcessSql> tmpList = new ArrayList<DataProcessSql>();
		Iterator<String> it = sqlMap.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			DataProcessSql tmpSql = sqlMap.get(key);
			tmpList.add(tmpSql);
		}
		return tmpList;
	}
	public void setBlockSql(List<DataProcessSql> aBlockList) throws Exception {
		for (int i = 0; i < aBlockList.size(); i++) {
			DataProcessSql tmpSql = aBlockList.get(i);
			sqlMap.put(tmpSql.getName(), tmpSql);
		}
	}
	
	public String getDataFlowName() {
		return dataFlowName;
	}

	public void setDataFlowName(String aName) {
		this.dataFlowName = aName;
	}

	
	/**
	 * Excluded from JSON so the constant is never saved with the template.
	 */
	@JsonIgnore
	public int getDefError() {
		return DEF_ERROR_CODE;
	}

	
}
