/*
 * Persists game data in RMS record stores. High scores live in record 1 of the save store as ten
 * ints, five scores followed by five packed timestamps, written by saveScores and read by
 * loadScores through saveRecord and loadRecord. Named settings live in the Settings store, one
 * alias and value pair per record written with writeUTF, and are found by a linear scan from
 * record id 1. The typed getters map a missing setting to an empty string, true or 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveManager{
	/**
	 * Record store for score records; settings use the separate store named Settings.
	 */
	private static final String FILENAME = "save";
    // 游戏分数最高值
  	public int[] scores = new int[6];
    // 分数对应时间，即最高分数记录
  	public int[] timestamps = new int[6];
    // 附加字符串
    public String[] extraStrings = null;
    
    /**
     * Loads record 1 into a ten-int buffer; if the record is missing or unreadable the buffer
     * stays zero, so all five scores and timestamps start at 0. extraStrings is null here, so no
     * strings are read.
     */
    public SaveManager() {
        //前5个元素为分数, 后5个元素为对应的时间
        int[] config = new int[10];
        // 从RMS(Record Management System)读取分数记录
        loadScores(1, config, extraStrings);
        
        
        // 将读取的内容写入游戏数据
        for(int i = 0; i < 5; i++){
        	// 游戏分数
            scores[i] = config[i];
            // 游戏时间
            timestamps[i] = config[i + 5];
        }
        
      
    }
    // 添加分数到游戏
    public void addScore(int score){
    	//检测添加分数的位置
        for(int i = 0; i < 5; i++){
            // 如果添加分数大于等于该位置分数
        	if(score>=scores[i]){            
                // 插入分数,由于i以前的数都比当前分数大, 所以只需要移动后面的元素就行了
                for(int k = 5; k > i; k--){
                	// 移动分数
                    scores[k] = scores[k - 1];
                    // 移动分数对应的时间
                    timestamps[k] = timestamps[k - 1];
                }
                
                // 创建一个Calendar的实例
            	Calendar calendar = Calendar.getInstance();
                // 将该位置的分数改为当前分数
                scores[i] =score;
                // 将年月日时分合并为一个time
                int time = calendar.get(Calendar.YEAR);
                // Packs the time as minute + 60 * (hour + 24 * (day + 32 * (month + 12 * year)));
                // Calendar months start at 0 and days reach 31, so 12 and 32 leave room for every
                // value and a later time gives a larger number. Hour 13 and minute 45, for
                // example, contribute 13 * 60 + 45 = 825.
                time = time * 12 + calendar.get(Calendar.MONTH);
                time = time * 32 + calendar.get(Calendar.DAY_OF_MONTH);
                time = time * 24 + calendar.get(Calendar.HOUR_OF_DAY);
                time = time * 60 + calendar.get(Calendar.MINUTE);
                
                // Because the loop stops at the first slot whose score is less than or equal to
                // the new one, an equal score is placed above the older one; the six-slot arrays
                // keep the shift into index 5 in bounds.
                timestamps[i] = time;            
                // 保存分数
                int[] config = new int[10];
                // Only the first five slots are copied, so a score pushed into slot 5 by the shift
                // is dropped; scores fill config 0 to 4 and their times config 5 to 9, the layout
                // the constructor reads.
                for(int k = 0; k < 5; k++){
                    config[k] = scores[k];
                    config[k + 5] = timestamps[k];
               }

                saveScores(1, config, extraStrings);
                
                // Returns after the first insertion; a score lower than all five changes nothing
                // and writes nothing.
                return;
            }
        } // end for
    }// end addscore
    
    // 从RMS加载数据
    public static byte[] loadRecord(int id){
        // Returns null when the store's record count is not greater than id, or on any RMS error.
        // This count rule matches saveRecord: on an empty store, saveRecord(1) adds records 1 and
        // 2, so the count of 2 lets loadRecord(1) read record 1.
        try{
            RecordStore rs = RecordStore.openRecordStore(FILENAME, true);

            if(rs.getNumRecords() <= id){
                rs.closeRecordStore();
                return null;
            }
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            
            return data;
        } 
        catch(Exception e){
            return null;
        }
    }
    // 保存记录到RMS
    public static void saveRecord(int id, byte[] data){
        // Pads the store with empty records until the count exceeds id, then overwrites record id;
        // any error is swallowed, so a failed save goes unreported.
        try{
            // 获取记录数据存储Instance, RMS数据存储操作的主要类,可用于添加,删除,保存,修改记录
            RecordStore rs = RecordStore.openRecordStore(FILENAME, true);

            // 获取RMS中的记录总数
            int recordCount = rs.getNumRecords();
            
            // 如果RMS中记录的总数不足
            if(recordCount <= id){
                // 则添加记录
                for(int i = recordCount; i <= id; i++){
                    rs.addRecord(null, 0, 0);                        
                }
            }
            // 写入记录
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        }catch(Exception e){
        }
    }
    
    /**
     * 在<code>RecordStore</code>中保存指定名字的设置项，已存在则覆盖
     * @param alias 名字
     * @param value 值
     */
    public static void putSetting(String alias,String value){
    	DataInputStream dis = null;
    	RecordStore rs = null;
    	int recordCount;
    	boolean isExist = false;
    	// Overwrites the first record whose stored alias matches, otherwise appends a new record;
    	// empty records are skipped during the scan.
    	try{
    		rs = RecordStore.openRecordStore("Settings",true);
    		recordCount = rs.getNumRecords();
    		// Record ids are scanned from 1 to the record count, which reaches every record while
    		// none has been deleted.
    		for(int i = 1;i <= recordCount ; i++){
    			byte[] data = rs.getRecord(i);
    			if(data == null){
    				continue;
    			}
    			dis = new DataInputStream(new ByteArrayInputStream(data));
    			//如果存在该项
    			if(dis.readUTF().equals(alias)){
    					writeSettingRecord(alias,value,rs,i);
    					isExist = true;
    					break;
    			}
                dis = null;
    		}
    		//不存在该项
    		if(!isExist){
    			  // The new record is expected to get id recordCount + 1, the id addRecord hands
    			  // out next while no record has been deleted.
    			  addSettingRecord(alias,value,rs,recordCount + 1);
    		}
    		  
    		  
    		rs.closeRecordStore();
    	}catch(Exception ex){
    		ex.printStackTrace();
    		// On an error the store is still closed, balancing the openRecordStore call.
    		if(rs != null){
    			try{
    				rs.closeRecordStore();
    			}catch(Exception e){}
    		}
    	}
    
    }
    
    /**
     * Adds an empty record and then fills it, so recordId must be the id the added record
     * receives; RMS errors from addRecord are ignored and the setting is then not written.
     */
    private static void addSettingRecord(String alias,String value,RecordStore rs,int recordId){
    	try{
    		rs.addRecord(null,0,0);
    		try{
    			writeSettingRecord(alias,value,rs,recordId);
    		}catch(Exception e){e.printStackTrace();}
    	}catch(RecordStoreNotOpenException e){
    	}catch(RecordStoreException e){
    	}
    }
    
    /**
     * The record holds the alias followed by the value, each written with writeUTF; getSetting and
     * putSetting read the alias first in the same format.
     */
    private static void writeSettingRecord(String alias,String value,RecordStore rs,int recordId)throws InvalidRecordIDException,RecordStoreNotOpenException,RecordStoreException,IOException{
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	byte[] data;
    	dos.writeUTF(alias);
    	dos.writeUTF(value);
    	data = baos.toByteArray();
    	rs.setRecord(recordId,data,0,data.length);
    	dos.close();
    	baos.close();
    	baos = null;
    	dos = null;
	}
    /**
     * Returns the value of the first record whose alias matches, or an empty string when none
     * matches or an error occurs.
     */
    public static String getSetting(String alias){
    	RecordStore rs = null;
    	String value = "";
    	int recordCount;
    	try{
    		rs = RecordStore.openRecordStore("Settings",true);
    		recordCount = rs.getNumRecords();
    		for(int i = 1;i <= recordCount;i++){
    			byte[] data = rs.getRecord(i);
    			if(data == null)
    			continue;
    			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    			if(dis.readUTF().equals(alias)){
    				value = dis.readUTF();
    				break;
    			}
    			dis = null;
    			
    		}
    		rs.closeRecordStore();
    		
    	}catch(Exception ex){
    		ex.printStackTrace();
    		if(rs != null){
    			try{
    				rs.closeRecordStore();
    			}catch(Exception ex2){}
    		}
    	}		
	return value;
    }
    /**
     * Only the exact text false gives false; a missing setting, read as an empty string, gives
     * true, as does any other value.
     */
    public static boolean getBooleanSetting(String alias){
    	String value=getSetting(alias);
    	if(value.equals("false"))
    		return false;
    	else if(value.equals("true"))
    		return true;
    	else return true;
    }
    public static void putBooleanSetting(String alias,boolean value){
    	if(value)
    		putSetting(alias,"true");
    	else
    		putSetting(alias,"false");
    }
    /**
     * A missing setting gives 0; a stored value that is not a decimal integer makes parseInt throw
     * NumberFormatException to the caller.
     */
    public static int getIntSetting(String alias){
    	String value=getSetting(alias);
    	if(value.equals(""))
    		return 0;
    	else 
    		return Integer.parseInt(value);
    }
    public static void putIntSetting(String alias,int value){
    	putSetting(alias,""+value);
    }

    /**
     * 将分数和附加字符串保存到指定记录
     * @param id 索引值
     * @param scores 分数数组
     * @param extraStrings 附加字符串
     */
    public static void saveScores(int id, int[] scores, String[] extraStrings){
        // Writes each int as four bytes and then each string with writeUTF, skipping null arrays;
        // ten ints give a 40-byte record, and loadScores must be given arrays of the same lengths
        // to read it back.
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // 将分数存储到输出流中
            if(scores != null){
                for(int i = 0; i < scores.length; i++){
                    dos.writeInt(scores[i]);
                }
            }
            
            // 将附加字符串保存到流中
            if(extraStrings != null){
                for(int i = 0; i < extraStrings.length; i++){
                    dos.writeUTF(extraStrings[i]);
                }
            }

            // 获取保存的记录
            byte[] data = baos.toByteArray();
            // 保存到RMS存储记录
            saveRecord(id, data);
            dos.close();
            baos.close();
            }catch(Exception e){
            	System.out.println("save error " + e.getMessage());
            
            }
        }
    
    /**
     * 从<code>RecordStore</code>中读取指定记录
     * @param id RMS记录索引
     * @param scores 如果读取成功,将读出的分数存入该数组
     * @param extraStrings 如果读取成功,将读出的字符串存入该数组
     */
    public static void loadScores(int id, int[] scores, String[] extraStrings){
        // Fills the given arrays in place in the order saveScores wrote them; a missing record
        // leaves them untouched, and a record shorter than expected stops at the first failed
        // read, leaving earlier elements filled and later ones unchanged.
        try{
        	// 根据索引捕获记录
            byte[] data = loadRecord(id);
            // 记录不存在
            if(data == null){
                return;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // 获取记录中的分数信息
            if(scores != null){
                for(int i = 0; i < scores.length; i++){
                    scores[i] = dis.readInt();
                }
            }
            // 获取记录中的附加字符串
            if(extraStrings != null){
                for(int i = 0; i < extraStrings.length; i++){
                    extraStrings[i] = dis.readUTF();
                }
            }
            dis.close();
        }catch(Exception e){
            System.out.println("load rms error");
        }
    }

    String getValue(String key){
    	return "";
    }
    
}
