package jec.framework.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileContents {


	
  	/**
  	 * The buffer is sized by the file length in bytes, which no decoding exceeds, and decoding
  	 * uses the platform default charset. Reads go on to the end of the file.
  	 */
  	public static String readFileText(final String fileTmp) throws FileNotFoundException, IOException{
  		File fileObj = new File(fileTmp);
  		FileInputStream fisTmp = new FileInputStream(fileObj);
  		
  		InputStreamReader isrTmp = new InputStreamReader(fisTmp);
  		char[] chsTmp = new char[(int)fileObj.length()];
  		int lenTmp = 0;
  		int readTmp;
  		while (lenTmp < chsTmp.length && (readTmp = isrTmp.read(chsTmp, lenTmp, chsTmp.length - lenTmp)) > 0) {
  			lenTmp += readTmp;
  		}
  		
  		isrTmp.close();
  		fisTmp.close();
  		return new String(chsTmp, 0, lenTmp);
  	}
}
