package jec.framework.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileContents {


	
  	/**
  	 * The buffer is sized by the file length in bytes, and decoding uses the platform default
  	 * charset.
  	 */
  	public static String readFileText(final String fileTmp) throws FileNotFoundException, IOException{
  		File fileObj = new File(fileTmp);
  		FileInputStream fisTmp = new FileInputStream(fileObj);
  		
  		InputStreamReader isrTmp = new InputStreamReader(fisTmp);
  		char[] chsTmp = new char[(int)fileObj.length()];
  		isrTmp.read(chsTmp, 0, chsTmp.length);
  		
  		isrTmp.close();
  		fisTmp.close();
  		return new String(chsTmp);
  	}
}
