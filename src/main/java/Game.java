/*
 * A MIDlet that indexes two resource packs, shows a BookMenu, and offers static helpers for
 * reading pack entries, length-prefixed byte arrays and single-record stores. The constructor
 * stores the instance in game, then loadIndex fills three tables keyed by pack path, which
 * openResourceAt reads later. So a pack must be indexed before any entry in it is opened.
 * destroyApp saves the menu config, and shutdown calls it before telling the platform the MIDlet
 * is done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
	
	static Game game;
	static BookMenu mainScreen;
	
	static Hashtable intTable;

	static Hashtable shortIndexes = new Hashtable();
	static Hashtable offsets = new Hashtable();
	static Hashtable sizes = new Hashtable();

	
	/**
	 * game is assigned first because loadIndex resolves resources through game.getClass().
	 */
	public Game() throws Exception{
         game=this;
         loadIndex("/menu.pak");
         loadIndex("/gr.pak");
         
  		 mainScreen = new BookMenu();
         	
         Display.getDisplay(this).setCurrent(mainScreen);
		 mainScreen.start();
	}
	public void destroyApp(boolean unconditional) {
		try {
			BookMenu.saveConfig();
		} catch (Exception e) {}	
	}

    /**
     * Type codes 0 to 3 select String[], TileGrid[], ListMenu[] or byte[][]. Any other code does
     * nothing, and a code that does not match the array's real type throws ClassCastException.
     * Non-null TileGrid and ListMenu elements are released before being cleared.
     */
    static void clearArray(Object arr, int type) { if (arr==null) return;
	int i;
	switch (type) {
	  case 0:
	     for (i=((String[])arr).length; --i>=0;) ((String[])arr)[i]=null;
	  break;
	  case 1:
	    for (i=((TileGrid[])arr).length; --i>=0;) {
			if (((TileGrid[])arr)[i]!=null) ((TileGrid[])arr)[i].release();
			((TileGrid[])arr)[i]=null;
		}
 	  break; 
	  case 2:
	    for (i=((ListMenu[])arr).length; --i>=0;) {
			if (((ListMenu[])arr)[i]!=null) ((ListMenu[])arr)[i].release();
			((ListMenu[])arr)[i]=null;
		}
 	  break; 
	  case 3:
	     for (i=((byte[][])arr).length; --i>=0;) ((byte[][])arr)[i]=null; 
	  break;
	}
	}
    
    /**
     * If the id is absent, the search ends with i at -1 and the offsets lookup throws. A pack that
     * was never indexed gives a null ids array. The offset counts from the start of the pack file.
     */
    static DataInputStream openResourceAt(String src, int index) throws Exception {
    	short ids[]=(short[])shortIndexes.get(src);
    	int i;
    	for (i=ids.length; --i>=0;) {
    		if (index==ids[i]) break;
    	}
    	DataInputStream stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(src));
    	index=( (int[]) offsets.get(src) )[i];
		// skip may stop short of the entry; a byte read moves on, or throws at the end of the pack
		while ((index -= stream.skip(index)) > 0) {
			stream.readByte(); --index;
		}
		return stream;
    }
    
    // reads the pack's table of contents: entry count, then id, size and offset per entry
    static void loadIndex(String src) throws Exception {
    	DataInputStream stream = new DataInputStream(game.getClass().getResourceAsStream(src));
    	int i=stream.readInt();
    	short ids[]=new short[i]; int entryOffsets[]=new int[i]; int entrySizes[] = new int[i];
    	for(int j=0;j<i;++j) {
    		// Each header field takes four bytes, so two entries make a 28-byte header: 4 for the
    		// count plus 2 × 12.
    		ids[j]=(short)stream.readInt(); entrySizes[j]=stream.readInt(); entryOffsets[j]=stream.readInt();
    	}
    	shortIndexes.put(src, ids);
    	offsets.put(src, entryOffsets);
    	sizes.put(src, entrySizes);
    	stream.close();
    }
    
	public void pauseApp() {}
	/**
	 * game is nulled afterwards, so loadIndex cannot run again.
	 */
	static void shutdown() {
		game.destroyApp(true);
		game.notifyDestroyed();
		game=null;
	}

	static void readBytes(DataInputStream st, byte[] b, int off, int len) throws Exception {
		st.readFully(b, off, len);
	}
	
	/**
	 * Layout: a short count, then a short length and that many bytes per array. For example, 00 02
	 * 00 01 7F 00 00 yields two arrays, of lengths 1 and 0.
	 */
	static byte[][] readByteArrays(DataInputStream st) throws Exception {
		byte b[][]=new byte[st.readShort()][];
		for(int i=0;i<b.length;++i) {
			b[i]=new byte[st.readShort()];
			readBytes(st, b[i], 0, b[i].length);
		}
		return b;
	}
	

	// loads the first record of a record store
	static DataInputStream openRecord(String id) throws Exception {
		RecordStore recordStore = RecordStore.openRecordStore(id, false);
		RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
		// The record bytes are copied into memory, so closing the store below does not affect the
		// returned stream. An empty store makes nextRecord throw.
		ByteArrayInputStream bais = new ByteArrayInputStream(records.nextRecord());
		DataInputStream dis = new DataInputStream(bais);
		recordStore.closeRecordStore();
		return dis;
	}
	
	// saves the bytes as the one record of a record store
	static void saveRecord(String id, ByteArrayOutputStream baos) throws Exception {
		RecordStore recordStore = RecordStore.openRecordStore(id, true);
		try {
			// In a newly created, empty store, nextRecordId throws and the catch adds the first
			// record instead.
			int record=recordStore.enumerateRecords(null, null, false).nextRecordId();
			recordStore.setRecord(record, baos.toByteArray(), 0, baos.size());
		} catch (Exception ex) {
		  recordStore.addRecord(baos.toByteArray(), 0, baos.size());
		}
		recordStore.closeRecordStore();
	}

	public void startApp() {}
	
}
