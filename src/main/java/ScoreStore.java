/*
 * Persists a single int high score as record 1 of the RMS store "Scores", opening or creating the
 * store on each call and closing it before returning. getHighScore reads it back and saveHighScore
 * adds or overwrites it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreStore {
  
  public static int getHighScore() {
	  try {
		  RecordStore store = RecordStore.openRecordStore("Scores", true);
		  // An empty store yields 0, while a store or read failure yields -1, so callers can tell
		  // no score from an error.
		  if (store.getNumRecords() < 1) {		// Если запись еще не была создана
			 store.closeRecordStore();
			 return 0;
		  } else {

	          // Если запись существует, то читаем
	          byte[] data = store.getRecord(1);
	          store.closeRecordStore();
	          // The record holds the four bytes written by writeInt in saveHighScore; readInt
	          // decodes them back.
	          DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
	          try {
	        	  
	        	  // Читаем лучший результат
	              int highscore = input.readInt();
	              input.close();
	              
	              return highscore;
	          } catch (IOException e) {
	              e.printStackTrace();
	              return -1;
	          }
		  }
	  } catch (RecordStoreException exc) {
          exc.printStackTrace();
          return -1;
      }
  }
  
  public static void saveHighScore(int highscore) {
	  
	  try {
		    
		      RecordStore store = RecordStore.openRecordStore("Scores", true);

		      // Записываем данные в массив байтов
		      ByteArrayOutputStream baos = new ByteArrayOutputStream();

		      DataOutputStream output = new DataOutputStream(baos);
		      try {
		          output.writeInt(highscore);
		          output.close();
		      } catch (IOException e) {
		          e.printStackTrace();
		      }

		      // The first record added to a new store receives ID 1, which is why getHighScore and
		      // the update branch below use ID 1.
		      byte[] data = baos.toByteArray();

		      // Если нет записи, то создаем ее
		      if (store.getNumRecords() < 1)
		          store.addRecord(data, 0, data.length);

		      // Если запись существует, то обновляем ее данные
		      else
		          store.setRecord(1, data, 0, data.length);

		      store.closeRecordStore();
		   
		  } catch (RecordStoreException exc) {
		      exc.printStackTrace();
		  }
  }
}
