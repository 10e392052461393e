/*
 * Keeps the best time, name and unlock flag for each of eight levels, mirrored in a single record
 * of the "gongjig" record store. The constructor opens the store and either decodes record 1 into
 * the arrays or, when that record is absent or does not decode, writes a fresh default record
 * through initRecords. Later changes go through updateRecord or unlock, which edit the arrays and
 * then rewrite record 1 with saveRecords, so that record must already have been created by
 * initRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SaveData {
	/**
	 * Length of every array below and of each loop over the record; changing it changes the record
	 * layout, so older records fail to decode and get replaced.
	 */
	public final static int MAX_RECORD = 8;
	public boolean[] unlocked = new boolean[MAX_RECORD];
	//成绩列表（默认显示全部是AAA）
	public String[] names = new String[MAX_RECORD];
	/**
	 * Best time in milliseconds per level; 0 means no time has been set yet.
	 */
	public long[] times = new long[MAX_RECORD];
	/**
	 * Cached formatTime text of times, kept in step by each method that writes times.
	 */
	public String[] timeTexts = new String[MAX_RECORD];
	private RecordStore store = null;
	public SaveData() {
		// Levels 0 and 4 start unlocked; a decoded record replaces these flags.
		unlocked[0] = true;
		unlocked[4] = true;
		try {
			store = RecordStore.openRecordStore("gongjig", true);
        } catch (RecordStoreException e) {
        	System.out.println(e);
            e.printStackTrace();
            //无法打开存储时只用默认记录
            reset();
            return;
        }
		try {
		    // Record IDs in a new store start at 1, so the record added by initRecords is this
		    // one.
		    int nRecord = 1;
		    //读取记录
            ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(nRecord));
            DataInputStream dis = new DataInputStream(bis);
            try {
            	// Layout is eight name/time pairs first, then eight unlock flags; saveRecords and
            	// initRecords write the same order.
            	for(int i = 0; i < MAX_RECORD; i++ ) {
            		names[i] = dis.readUTF();
            		times[i] = dis.readLong();
            		timeTexts[i] = formatTime(times[i]);
            	}
            	for(int i = 0; i < MAX_RECORD; i++ ) {
            		unlocked[i] = dis.readBoolean();
            	}
            } catch (Exception e) {
            	//如果因为记录结构变化无法解开时，重新更新记录
            	if( store != null ) {
            		store.closeRecordStore();
            	}
            	// The store is deleted and recreated so that initRecords adds the new record as ID
            	// 1 again.
            	RecordStore.deleteRecordStore("gongjig");
        		try {
        			store = RecordStore.openRecordStore("gongjig", true);
                } catch (RecordStoreException ex) {
                	System.out.println(ex);
                    ex.printStackTrace();
                }
        		//初始化记录
        		initRecords();
            } finally {
            	try {
            		if (dis != null) dis.close();
            	} catch (IOException e) {
					e.printStackTrace();
				}
            }
		} catch (RecordStoreNotOpenException e) {
			//第一次打开不显示错误
			
		} catch (InvalidRecordIDException e) {
			//第一次打开初始化记录
    		initRecords();
		} catch (RecordStoreException e) {
			//第一次打开不显示错误
		}
	}
	public void reset() {
		for(int i = 0; i < MAX_RECORD; i++ ) {
			names[i] = "AAA";
			times[i] = 0;
			timeTexts[i] = formatTime(times[i]);
		}
	}
	public void initRecords(){
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
		try {
			reset();
			for(int i = 0; i < MAX_RECORD; i++ ) {
				dout.writeUTF("AAA");
				dout.writeLong(0);
			}
			for(int i = 0; i < MAX_RECORD; i++ ) {
				dout.writeBoolean(unlocked[i]);
			}
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	    //取得序列化数据，提供给RecordStore存储
	    byte[] buf = bout.toByteArray();
	    try {
	    	//存储无法打开时记录只留在内存
	    	if (store != null) store.addRecord(buf, 0, buf.length);
        } catch (RecordStoreException e) {
        	System.out.println(e);
            e.printStackTrace();
        } finally {
        	try {
        		if (dout != null) dout.close();
        	} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	public void saveRecords(){
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
		try {
			for(int i = 0; i < MAX_RECORD; i++ ) {
				dout.writeUTF(names[i]);
				dout.writeLong(times[i]);
			}
			for(int i = 0; i < MAX_RECORD; i++ ) {
				dout.writeBoolean(unlocked[i]);
			}
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	    //取得序列化数据，提供给RecordStore存储
	    byte[] buf = bout.toByteArray();
	    try {
	    	// Overwrites record 1 in place. The record must already exist. Without an open store the
	    	// records stay in memory only.
	    	if (store != null) store.setRecord(1, buf, 0, buf.length);
        } catch (RecordStoreException e) {
        	System.out.println(e);
            e.printStackTrace();
        } finally {
        	try {
        		if (dout != null) dout.close();
        	} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	public boolean isNewRecord( int level, long time ) {
		// Example: a stored 50000 with time 40000 gives true, with 60000 gives false.
		if( time < times[level] || times[level] == 0 ) { //等于0表示尚无记录
			return true;
		}
		return false;
	}
	public void updateRecord( int level, long time, String name ) {
		times[level] = time;
		names[level] = name;
		//重新将时间转成字符串格式
		timeTexts[level] = formatTime(times[level]);
		//更新存储
		saveRecords();
	}
	/**
	 * Example: 3725000 ms gives 3725 s, hour 1, minute 2, sec 5, shown as "01:02:05"; each field
	 * is padded to two digits, but hours above 99 are printed in full.
	 */
	public String formatTime(long time) {
		long second = time / 1000;
		long hour = second / 3600;
		long minute = (second - hour * 3600) / 60;
		long sec = second % 60;
		return new StringBuffer(hour < 10?new StringBuffer("0").append(hour).toString():String.valueOf(hour)).append(":")
		.append(minute < 10?new StringBuffer("0").append(minute).toString():String.valueOf(minute)).append(":")
		.append(sec < 10?new StringBuffer("0").append(sec).toString():String.valueOf(sec)).toString();
	}
	public boolean isUnlocked( int level ) {
		return unlocked[level];
	}
	/**
	 * Saves at once, so the flag survives a restart when the store is open.
	 */
	public void unlock( int level ) {
		unlocked[level] = true;
		saveRecords();
	}
}
