/*
 * Looks up one value with configured SQL and caches it per input value. runFieldSql only stores
 * the tag, SQL and parameter list. doFunction binds the input value to every parameter, runs the
 * query on the pool named by Variables.DS_MYSQL, and returns the first column of the first row.
 */
package com.cs.software.engine.match.convert;

import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertSql extends ConvertBase {
	 private static final int DEF_ERROR_CODE = -9119;
	 
	protected List<String> inputParams;
	protected String tag;
	protected String sqlStr;
	/**
	 * Per-instance cache from the tag-plus-values key to the result, created on the first
	 * doFunction call; no entry is ever removed.
	 */
	protected Map<String, String> fieldSqlMap;
 
 
	public void runFieldSql(String aTag, String aSqlStr, List<String> aParams) throws Exception
	{
		tag = aTag;
		sqlStr = aSqlStr;
		
		inputParams = aParams;
		
	}
	
	@Override
	public String doFunction(String aValue, String aFunctionValue) throws Exception
	{
		String val = null;
		String keyStr = tag;
		
		List<Object> params = null;
		// Every parameter is bound to the value converted ("" when null), so the cache key becomes
		// the tag plus "_" and the value per parameter; for example tag "T" with two parameters and
		// the value "A" gives "T_A_A".
		if( (inputParams != null) && (inputParams.size() > 0) )
		{
			params = new ArrayList<Object>();
			for(int i=0; i < inputParams.size(); i++)
			{
				String keyValue = (aValue == null) ? "" : aValue;
				params.add(XMLUtil.convertCharToHex(keyValue));
				keyStr = keyStr + "_" + keyValue;
			}
		}
		
		if(fieldSqlMap == null)
		{
			fieldSqlMap = new HashMap<String, String> ();
		}
		
		String fieldVal = fieldSqlMap.get(keyStr);
		
		// Only non-null results are cached, so a query returning no rows or a null first column
		// runs again on every call with that value.
		if(fieldVal != null)
			return fieldVal;
		
		String tmpSql = XMLUtil.convertCharToHex(sqlStr);
		DataView view = null;
		
		DataStoreUtil dataStore = new DataStoreUtil();
		dataStore.setDataStorePoolName(Variables.DS_MYSQL);
		
		if(params != null && params.size() != 0)
		{ 
			view = dataStore.getData(tag, tmpSql, params);
		}
		else
		{
			view = dataStore.getData(tag, tmpSql, null);
		}

		// With no rows, val stays null and nothing is cached.
		if(view.getRowCount() > 0)
		{
			val = view.getFieldStr(0, 0);
			view.clearTableData();

			fieldSqlMap.put(keyStr, val);
		}
		
		return val;
		
	}

	@Override
	public int getDefError()
	{
		return DEF_ERROR_CODE;
	}

}
