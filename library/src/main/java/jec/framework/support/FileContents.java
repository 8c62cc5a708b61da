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
  	public static String readFileText(final String fileName) throws FileNotFoundException, IOException{
  		File fileObj = new File(fileName);
  		FileInputStream input = new FileInputStream(fileObj);
  		
  		InputStreamReader reader = new InputStreamReader(input);
  		char[] chars = new char[(int)fileObj.length()];
  		int filled = 0;
  		int readCount;
  		while (filled < chars.length && (readCount = reader.read(chars, filled, chars.length - filled)) > 0) {
  			filled += readCount;
  		}
  		
  		reader.close();
  		input.close();
  		return new String(chars, 0, filled);
  	}
}
