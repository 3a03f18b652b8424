/*
 * Downloads HTTP resources to text or to files on external storage. The static download methods
 * stream into a blank file from Tools.getBlankFile and rename it into place only after the copy
 * ends, and downloadShowProgress also posts fractional progress to a Handler. The instance methods
 * downFile, getInputStreamFromURL and write2SDFromInput resolve names under SDPATH, skip files
 * that already exist, and report results as -1, 0 or 1 instead of throwing.
 */
package com.selritia.jxhd.client.yxt.util.io;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Md5;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 通过http://协议进行文件的下载 
 * 
 */
public class URLConnectionDownloader {
	
	/** URL */
	private URL url = null; 
	
	/** SD卡路径 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + File.separator;
	
	/** 缓冲区大小 */
	private int FILESIZE = 1024;
	
	/**
	 * 获取文件路径
	 *  @return 文件路径
	 */
	public String getSDPATH() { 
		return SDPATH; 
	} 
	
	/**
	 * 下载文件数据
	 * @param url 文件URL
	 * @param charset 编码
	 * @return 字符串内容
	 * @throws Exception
	 */
	public static String getContent(final String url, String charset)
			throws Exception {
		URL url2 = new URL(url);
		URLConnection con = url2.openConnection();
		
		// The whole response is buffered in memory before decoding, so the charset applies to the
		// complete byte array and multibyte characters are never split across reads.
		InputStream is = con.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bs = new byte[1024];
			int len;
			while ((len = is.read(bs)) != -1) {
				bos.write(bs, 0, len);
			}
			byte[] data = bos.toByteArray();
			return TypeUtils.byte2String(data, 0, data.length, charset);
		} finally {
			is.close();
		}

	}

	/**
	 * 下载文件到默认保存路径，已存在则不下载
	 * @param url 文件URL
	 * @throws Exception
	 */
	public static void download(String url) throws Exception {
		// Non-HTTP strings are ignored, and an existing file at the mapped path is taken as
		// already downloaded, so nothing is refetched.
		if (Tools.isHttpUrl(url)) {
			String savePath = Utils.getpath(url);
			File file = new File(savePath);
			if (file.exists() == false) {
				download(url, savePath);
			}
		}
	}

	/**
	 * 下载文件数据
	 * @param url 文件URL
	 * @param savePath 保存路径
	 * @throws Exception
	 */
	public static void download(String url, String savePath) throws Exception {
		// With no network the user is sent back to login and the UnCatchException ends the call
		// before any connection is opened.
		if (!Tools.isNetworkAvailable()) {
			ApplicationUtils.returnLogin();
			throw new UnCatchException();
		}
		
		URL url2 = new URL(url);
		URLConnection con = url2.openConnection();

		InputStream is = con.getInputStream();
		OutputStream os = null;
		File mTempFile;
		try {
			byte[] bs = new byte[1024];
			int len;
			
	        // Data goes to a temporary file first; if reading or writing throws, the exception
	        // propagates past the rename, so savePath never receives a partial file.
	        mTempFile = Tools.getBlankFile("");
	        
			os = new FileOutputStream(mTempFile);

			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} finally {
				is.close();
			}
		}
		
		if (mTempFile != null && mTempFile.exists()) {
			File mFinalFile = new File(savePath);
			mTempFile.renameTo(mFinalFile);
		}
	}
	
	/**
	 * 下载文件数据, 带有进度
	 * @param handler
	 * @param httpUrl 文件URL
	 * @throws Exception
	 */
	public static void downloadShowProgress(Handler handler, String httpUrl) throws Exception {
		if (!Tools.isNetworkAvailable()) {
			ApplicationUtils.returnLogin();
			throw new UnCatchException();
		}
		
		InputStream input = null;
		OutputStream output = null;
        File mTempFile = Tools.getBlankFile("");
        try {
    		long length = 0;
            URL url = new URL(httpUrl);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // getContentLength is -1 when the server sends no length; the length > 0 check then
            // suppresses progress messages rather than dividing by it.
            length = httpConnection.getContentLength();
            if (httpConnection.getResponseCode() == 404) 
            	throw new Exception("downloadShowProgress ResponseCode = 404");
            
            input = httpConnection.getInputStream(); 
            
            if(input != null) {
                output = new FileOutputStream(mTempFile);
                byte[] buf = new byte[256];
                int count = 0;
                int read;
                while ((read = input.read(buf)) != -1) {
                    output.write(buf, 0, read);
                    count += read;
                    // 发送下载进度（0~1）
                    if (length > 0) {
                        // Each message has what 0 and a Float fraction, e.g. 512 of 2048 bytes
                        // gives 0.25.
                        handler.sendMessage(handler.obtainMessage(0, Float.valueOf(count * 1.0F / length)));
                    }
                }
            }
            output.close();
            input.close();
            
        	if (mTempFile != null && mTempFile.exists()) {
        		// The target path comes from Utils.getpath(httpUrl), the same mapping
        		// download(String) checks for existence.
        		File mFinalFile = new File(Utils.getpath(httpUrl));
        		mTempFile.renameTo(mFinalFile);
        	}
        } catch (Exception e) {
        	throw e;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e1) {
                Log.e("URLConnectionDownloader", e1.getMessage(), e1);
            }
        }
	}
	
	/**
	 * 根据URL下载文件并保存到SD卡
	 * @param urlStr  要下载文件的路径
	 * @param path 文件下载后保存的路径
	 * @param fileName 文件名
	 * @return -1：下载失败；0：下载成功；1：文件已存在
	 */
	public int downFile(String urlStr, String path, String fileName) {

		InputStream inputStream = null ;
		File resultFile = null;
		
		if (!Tools.isNetworkAvailable()) {
			ApplicationUtils.returnLogin();
			return -1;
		}

		try {
			// The existence check and write both resolve path + fileName under SDPATH, so path is
			// relative to external storage and should end with a separator.
			if (isFileExist(path + fileName)) {
				
				return 1;
	        } else {
	        	// 获得InputStream
				inputStream = getInputStreamFromURL(urlStr);
				// 把InputStream写入SDCard
				resultFile = write2SDFromInput(path, fileName, inputStream);
				
				// A null result means write2SDFromInput failed and already deleted its file.
				if (resultFile == null) {
					return -1;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return 0;
	}
	
	/**
	 * 根据URL下载文件并保存到SD卡，文件名由URL的MD5值和扩展名生成
	 * @param urlStr  要下载文件的路径
	 * @param path 文件下载后保存的路径
	 * @return -1：下载失败；0：下载成功；1：文件已存在
	 */
	public int downFile(String urlStr, String path) {

		InputStream inputStream = null ;
		File resultFile = null;

		try {
			// 根据URL生成唯一文件名
			String fName = Md5.toMd5(urlStr);
			String end = urlStr.substring(urlStr.lastIndexOf(".") + 1, urlStr.length()).toLowerCase();
			String fileName = fName + "." + end;
			
			if (isFileExist(path + fileName)) {
				
				return 1;
	        } else {
	        	// 获得InputStream
				inputStream = getInputStreamFromURL(urlStr);
				// 把InputStream写入SDCard
				resultFile = write2SDFromInput(path, fileName, inputStream);
				
				if (resultFile == null) {
					return -1;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
				
		return 0;
	}
	
	/**
	 * 功能：根据URL地址打开Http连接并获得InputStream
	 * @param urlStr 文件URL
	 * @return InputStream，失败时为null
	 */
	public InputStream getInputStreamFromURL(String urlStr) {

		// The opened URL is also stored in the url field; on a malformed URL or I/O error null is
		// returned.
		InputStream inputStream = null;
		try {
			url = new URL(urlStr);
			// 打开Http连接
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// 获得InputStream
			inputStream = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return inputStream;
	}

	/**
	 * 功能：在SD卡上创建文件
	 * @param fileName 文件名
	 * @return
	 * @throws IOException
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// createNewFile leaves an existing file untouched, and FileOutputStream then truncates it.
		file.createNewFile();
		
		return file;
	}

	/**
	 * 功能：在SD卡上创建文件目录
	 * @param dirName 文件目录名
	 * @return
	 */
	public File createSDDir(String dirName) {
		// mkdirs creates any missing parent directories under SDPATH.
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();

		return dir;
	}

	/**
	 * 功能：检查SD卡上的文件是否存在
	 * @param fileName 文件名
	 * @return 是否存在：True or False
	 */
	public static boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		
		return file.exists();
	}
	
	/**
	  * 功能：把下载的文件返回值，写到SD卡上的文件。
	  * @param path filePath
	  * @param fileName 要保存的文件的名字。
	  * @param input  http连接返回的网络文件，InputStream型。
	  * @return 创建的文件
	  */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		
		File file = null;
		OutputStream output = null;
		try {
			// If input is null, the read below throws after the file was created; the catch
			// deletes it and returns null, which downFile turns into -1.
			createSDDir(path);
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[FILESIZE];
			int len = 0;
			
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}

			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
			}
			file = null;
		} finally {
			try {
				// The output is closed whether or not copying succeeded, releasing the file before
				// a failed copy's return.
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return file;
	}

}
