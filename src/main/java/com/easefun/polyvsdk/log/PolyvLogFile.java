/*
 * Collects the caller's log lines, exception lines and the last 70 lines of logcat into a fresh
 * text file inside a per-day folder under the download directory. Each call only queues a task on
 * a shared single-thread executor, so dumps run one at a time in the order they were requested.
 * The task creates the download folder, the log folder, today's folder and the file in that order.
 * If any of those steps fails, it reports the failure text and the caller's exception list through
 * PolyvTestEvent and stops. Otherwise it deletes every other date folder except yesterday's,
 * writes the file, then waits for logcat and logs its exit value.
 */
package com.easefun.polyvsdk.log;

import android.text.TextUtils;
import android.util.Log;

import com.easefun.polyvsdk.PolyvDevMountInfo;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.PolyvSDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 存储log到日志文件中的类
 */
public class PolyvLogFile {

	private static final String TAG = PolyvLogFile.class.getSimpleName();
	/**
	 * Shared by all calls, so two dumps never run at the same time or interleave their file writes
	 * and pruning.
	 */
	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
	
	/*
	 * 日志文件会被存储于 下载目录/polyvlog/yyyy-M-d(存放日期文件夹)/polyv_log_当前毫秒数.txt(存放日志的文件)
	 * 只保留今天和昨天的日志文件夹，其它日期的日志文件将被清除
	 * 
	 * 日志内容为传入的log列表、异常列表以及logcat最近的70行输出
	 */
	public static void extractLogcat2File(final String pid, final String videoId) {
		// Passes null lists; null lists are skipped when writing, and PolyvTestEvent ignores a
		// null list.
		extractLogcat2File(pid, videoId, null);
	}
	public static void extractLogcat2File(final String pid, final String videoId, final List<String> exceptionList) {
		extractLogcat2File(pid, videoId, exceptionList, null);
	}
	/**
	 * Returns at once; the lists are read later on the worker thread, so their contents at that
	 * time are what gets written.
	 */
	public static void extractLogcat2File(final String pid, final String videoId, final List<String> exceptionList, final List<String> logList) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				File downloadDir = PolyvSDKClient.getInstance().getDownloadDir();
				boolean flag = PolyvDevMountInfo.getInstance().mkdirs(downloadDir);
				// A failure sends up to two reports: one carrying this message, and one carrying
				// the first entry of exceptionList if it has any.
				if (!flag) {
					String message = "download not exists";
					Log.e(TAG, message);
					sendErrorTestEvent(pid, videoId, message);
					PolyvTestEvent.sendExceptionListToTestEvent(pid, videoId, exceptionList);
					return;
				}
				File logDir = new File(downloadDir.getAbsolutePath(), "polyvlog");
				flag = PolyvDevMountInfo.getInstance().mkdirs(logDir);
				if (!flag) {
					String message = "polyvlog not exists";
					Log.e(TAG, message);
					sendErrorTestEvent(pid, videoId, message);
					PolyvTestEvent.sendExceptionListToTestEvent(pid, videoId, exceptionList);
					return;
				}
				
				Calendar calendarDate = Calendar.getInstance();
				calendarDate.setTimeInMillis(System.currentTimeMillis());
				// MONTH is zero-based, hence the +1; parts are not zero-padded, so month index 2
				// and day 5 give a name ending in "-3-5".
				String today = calendarDate.get(Calendar.YEAR) + "-" + (calendarDate.get(Calendar.MONTH) + 1) + "-"
						+ calendarDate.get(Calendar.DAY_OF_MONTH);
				File todayFile = new File(logDir, today);
				flag = PolyvDevMountInfo.getInstance().mkdirs(todayFile);
				if (!flag) {
					String message = "today not exists";
					Log.e(TAG, message);
					sendErrorTestEvent(pid, videoId, message);
					PolyvTestEvent.sendExceptionListToTestEvent(pid, videoId, exceptionList);
					return;
				}
				
				// The millisecond stamp gives each dump its own file, so the exists check only
				// matters when two names collide.
				File logFile = new File(todayFile, "polyv_log_" + System.currentTimeMillis() + ".txt");
				if (!logFile.exists()) {
					try {
						logFile.createNewFile();
					} catch (Exception e) {
						String message = PolyvSDKUtil.getExceptionFullMessage(e, -1);
						Log.e(TAG, message);
						sendErrorTestEvent(pid, videoId, message);
						PolyvTestEvent.sendExceptionListToTestEvent(pid, videoId, exceptionList);
						return;
					}
				}
				
				// Rolling the same Calendar back one day handles month and year boundaries, e.g.
				// day 1 of a month becomes the last day of the month before.
				calendarDate.add(Calendar.DAY_OF_MONTH, -1);
				String beforeDay = calendarDate.get(Calendar.YEAR) + "-" + (calendarDate.get(Calendar.MONTH) + 1) + "-" + calendarDate.get(Calendar.DAY_OF_MONTH);
				// Any entry whose name is not exactly today's or yesterday's string is removed
				// recursively, including plain files and folders named in another date style.
				String[] files = logDir.list();
				if (files != null) {
					for (String file : files) {
						if (!today.equals(file) && !beforeDay.equals(file)) {
							// 删除文件夹及里面的所有文件
							deleteDir(new File(logDir, file));
						}
					}
				}
				
				String errorMsg = "";
				Process process = null;
				try {
					// -d dumps the buffer and exits instead of following it, -t 70 keeps only the
					// last 70 lines, and -v time prefixes each line with its timestamp.
					process = Runtime.getRuntime().exec("logcat -d -v time -t 70");
				} catch (Exception e) {
					// If exec fails, the exception text becomes the last section of the file so a
					// file is still written.
					errorMsg = PolyvSDKUtil.getExceptionFullMessage(e, -1);
				}
				if (process != null) {
					// 取得命令结果的输出流 和 错误流
					errorMsg = getProcessMessage(process.getErrorStream());
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = getProcessMessage(process.getInputStream());
					}
				}
				
				// 将日志信息输出到文件
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
				StringBuilder sb = new StringBuilder();
				// File layout: a timestamp banner, the log lines, a separator, the exception
				// lines, a separator, then logcat output or error text.
				sb.append("============================================").append(sDateFormat.format(new Date())).append("============================================\n");
				if (logList != null) for (String log : logList) sb.append(log).append("\n");
				sb.append("-------------------------------------------------\n");
				if (exceptionList != null) for (String exception : exceptionList) sb.append(exception).append("\n");
				sb.append("-------------------------------------------------\n");
				sb.append(errorMsg);
				FileOutputStream errorMsgFos = null;
				try {
					errorMsgFos = new FileOutputStream(logFile);
					// getBytes uses the platform default charset.
					errorMsgFos.write(sb.toString().getBytes());
				} catch (Exception e) {
					String message = PolyvSDKUtil.getExceptionFullMessage(e, -1);
					Log.e(TAG, message);
					sendErrorTestEvent(pid, videoId, message);
					PolyvTestEvent.sendExceptionListToTestEvent(pid, videoId, exceptionList);
					return;
				} finally {
					if (errorMsgFos != null) {
						try {
							errorMsgFos.close();
						} catch (IOException e) {
							Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
						}
					}
				}
				
				if (process != null) {
					// 等待logcat命令结束
					try {
						// Reached only after both streams have been read to their end or closed.
						process.waitFor();
					} catch (InterruptedException e) {
						Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e));
					}
					
					// 获取logcat命令执行结果
					int exitVal = process.exitValue();
					Log.i(TAG, "logcat exit value " + exitVal + (exitVal == 0 ? " 错误日志保存在" + logFile.getAbsolutePath() + "请查看" : " 命令非正常退出"));
				}
			}
			// Copies the stream to memory through a 4096-byte buffer until EOF and decodes it with
			// the default charset; any failure returns the exception text instead; it also closes
			// the stream it was given.
			private String getProcessMessage(InputStream processStream) {
				String resultMessage = "";
				ReadableByteChannel inChannel = null;
				ByteArrayOutputStream readOutputStream = null;
				WritableByteChannel outChannel = null;
				try {
					inChannel = Channels.newChannel(processStream);
					readOutputStream = new ByteArrayOutputStream();
					outChannel = Channels.newChannel(readOutputStream);
					ByteBuffer b = ByteBuffer.allocate(4096);
					while (true) {
						int readSize = inChannel.read(b);
						if (readSize == -1) {
							break;
						}
						// flip exposes the bytes just read for writing, and clear resets the
						// buffer for the next read.
						b.flip();
						outChannel.write(b);
						b.clear();
					}
					b.clear();
					resultMessage = readOutputStream.toString();
				} catch (Exception e) {
					resultMessage = PolyvSDKUtil.getExceptionFullMessage(e, -1);
				} finally {
					if (outChannel != null) {
						try {
							outChannel.close();
						} catch (IOException e) {
							Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
						}
					}
					if (readOutputStream != null) {
						try {
							readOutputStream.close();
						} catch (IOException e) {
							Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
						}
					}
					if (inChannel != null) {
						try {
							inChannel.close();
						} catch (IOException e) {
							Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
						}
					}
					if (processStream != null) {
						try {
							processStream.close();
						} catch (IOException e) {
							Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
						}
					}
				}
				return resultMessage;
			}
			// 删除文件夹及其里面的所有文件
			private boolean deleteDir(File file) {
				// Deletes depth-first and stops at the first child that cannot be deleted; a path
				// that no longer exists counts as success.
				if (file.isDirectory()) {
					String[] children = file.list();
					for (String child : children) {
						boolean success = deleteDir(new File(file, child));
						if (!success) {
							return false;
						}
					}
				}
				boolean deleteFlag = true;
				if (file.exists()) {
					deleteFlag = file.delete();
				}
				return deleteFlag;
			}
		});
	}
	private static void sendErrorTestEvent(String pid, String vid, String message) {
		// Wraps one message in a list so it goes through the same upload path as a caller's
		// exception list.
		ArrayList<String> exceptionList = new ArrayList<String>(1);
		exceptionList.add(message);
		PolyvTestEvent.sendExceptionListToTestEvent(pid, vid, exceptionList);
	}
}
