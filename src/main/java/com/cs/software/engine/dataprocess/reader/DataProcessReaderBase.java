/*
 * Base reader that loads a text input into pages of lines and passes those pages to a
 * DataProcessEngine, which renders the header and the template. The calls must come in order:
 * setFileData resets the input location and creates the page lists; openInput stores the config
 * and template and picks the line source; loadDataFile reads the lines; then getHeader and
 * processTemplate hand pageList and pages to the engine. pageList holds one list of lines per
 * page, and pages holds the same lines as one newline-joined string per page. Row and error counts
 * are read back from the engine.
 */
package com.cs.software.engine.dataprocess.reader;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessReaderIntf;
import com.cs.software.engine.dataprocess.DataProcessTemplateIntf;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.util.CloudFactory;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

public class  DataProcessReaderBase implements DataProcessReaderIntf {
	private final static int DEF_ERROR_CODE = -9119;
	protected CloudFactory cloudFactory;
	protected FileUtilIntf fileUtil;
	protected DataProcessConfigIntf dataProcessConfig;
	protected DataProcessTemplateIntf template;
	protected DataProcessEngine engine;
	protected BufferedReader fileReader;
	protected List<List<String>> pageList;
	protected List<List<List<List<String>>>> pagesTokenData;
	protected List<String> pages;
	protected String filePath;
	protected String bucketName;
	protected String fileToken;
	protected String scriptPath;
	/**
	 * A value of 0 or less means no limit; a positive value stops reading after that many lines,
	 * blank lines included.
	 */
	protected int limitRows = 0;

	
	public DataProcessReaderBase() {
		
		fileToken = null;
		this.engine = new DataProcessEngine();
	}
	
	public String getFileToken() {
		return this.fileToken;
	}
	
	
	@Override
	public void setFileData(String aBucketName, String aFilePath) {
		this.filePath = aFilePath;
		this.bucketName = aBucketName;
		this.fileToken = null;
		
		this.pageList = new ArrayList<List<String>>();
		
		this.pagesTokenData = new ArrayList<List<List<List<String>>>>();
		this.pages = new ArrayList<String>();
	}
	
	@Override
	public void openInput(DataProcessConfigIntf aConfig, DataProcessTemplateIntf aTemplate, BufferedReader aBufferedReader) throws Exception {
		// The cloud factory is fetched once and kept for later openInput calls.
		if ( this.cloudFactory == null )
			this.cloudFactory = CloudFactory.getInstance();
		this.dataProcessConfig = aConfig;
		this.template = aTemplate;
		// A supplied reader takes precedence. The "FileService" cloud service is used only when
		// none is given, with the bucket and path stored by setFileData.
		if (aBufferedReader != null) {
			this.fileReader = aBufferedReader;
		} else {
			this.fileUtil = (FileUtilIntf)this.cloudFactory.getCloudService("FileService");
			this.fileUtil.setBucketName(this.bucketName);
			this.fileUtil.setFileName(this.filePath);
			this.fileReader = this.fileUtil.getBufferedReader();
		}
	}
	
	public int getCount() {
		// Both counts come from the engine and fall back to 0 when it is absent.
		if (this.engine != null)
			return this.engine.getCount();
		return 0;
	}
	
	public int getErrorCount() {
		if (this.engine != null)
			return this.engine.getErrorCount();
		return 0;
	}

	
	public void limitLoadRows(int aRows) {
		this.limitRows = aRows;
	}
	

	/**
	 * Reads every line into a single new page. Blank lines are kept out of the page but still
	 * count toward limitRows; for example, a limit of 3 with lines "a", "", "b", "c" stops after
	 * "b", giving the page [a, b] and the text "a\nb\n".
	 */
	public void loadDataFile() throws Exception {
		StringBuffer tmp = new StringBuffer();
		List<String> page = new ArrayList<String>();
		this.pageList.add(page);

		String buf = null;
		int rows = 0;
		try {
		while ((buf = this.fileReader.readLine()) != null) {
			if ( buf.length() != 0 ) {
				page.add(buf);
				tmp.append(buf);
				tmp.append("\n");
			}
			rows++;
			if ( this.limitRows > 0 && this.limitRows == rows ) {
				break;
			}
		}
		} finally {
			// The reader is closed here, also on a read error, so each opened input can be loaded
			// only once.
			this.fileReader.close();
		}
		// The joined text is added only after a read that completes without error, while the page
		// list entry was added before reading.
		this.pages.add(tmp.toString());
	}
	
	@Override
	public void loadDataFile(DataProcess aLoader, DataStoreUtil aDataStore) throws Exception {
		this.loadDataFile();
	}


	@Override
	public String getHeader() throws Exception {

		// First Process the Header
		DataProcessBlock rootBlock = this.template.getRootBlock();
		// The root block's current page chooses which loaded page the header is built from, so it
		// must be a valid index into pageList.
		rootBlock.setRootBlock(true);
		List<String> pageData = this.pageList.get(rootBlock.getCurrentPage());
		rootBlock.setPageList(pageData);

		// The engine is given the page data before the header runs, since processHeader works on
		// it.
		this.engine.setData(this.pages, pageList);
		this.engine.processHeader(rootBlock);

		return this.engine.getHeaderStr();
	}

	@Override
	public void processTemplate(DataProcessTemplateIntf aTemplate, DataProcess aDataProcess) throws Exception {
		// The input's short name is exposed to the template as the variable "InputFileName" before
		// processing.
		this.engine.setVariable("InputFileName", aDataProcess.getInputFileShortName());
		this.engine.setData(this.pages, pageList);
		this.engine.processTemplate(aTemplate, aDataProcess);
		
	}


	@Override
	public void shutdown() throws Exception {

	}

	public FileUtilIntf getFileUtil() {
		return this.fileUtil;
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
