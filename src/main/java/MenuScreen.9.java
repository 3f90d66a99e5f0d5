import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MenuScreen 
{
	public int[][] levelTable = new int[][] 
	{ 
		new int[] { 1, 1},
		new int[] { 4, 2},
		new int[] { 6, 2},
		new int[] {20, 4},
		new int[] {20, 4},
		new int[] {20, 4},
		new int[] { 6, 6},
		new int[] { 6, 6},
		new int[] { 6, 6},
		new int[] { 6, 6},
	};

	// result of the last server operation
	public static int errorFlag;

	public static boolean      enabled = false;

	public static int scratchValue;
	public static int scratchIndex;
	public static int scratchCount;
	
	public static int cursorC = 0;
	
	public static int frameCounter = 0;

	public static Sprite cursorSprite;
	
	public static Sprite cursorSprite2;

	public static byte       LOWKEY = (byte)0x66;
	public static byte       HIGHKEY        = (byte)0x6e;

	public static App app;
	
	public static TextEntryField  entry;

	public static int scratchInt;
	public static int scratchInt2;
	public static int scratchInt3;

	public static String pendingText;
		
	public static byte navIndex;

	public static int[] optionSpriteIds;
	
	public static boolean exitRequested;

	public static GameView view;
	public static Image image;
	public static int[] tierBounds;
	
	public static Date lastDate;
	public static Calendar calendar;
	public static long score;

	public static String[] rankNames;
	public static int[] playerScores;
	public static int bestIndex;
	public static int myScore;

	public static int count;
	public static String vendor;
	public static String version;

	// time the last byte of a server response was received
	public static long lastActivityTime = 0;
	
	public static int currentTrack;
	private static Player player;
	private static Player[] players;
	private static InputStream[] streams;
	private static VolumeControl volumeControl;

	public static final void playTrack(int trackNum) {
		
		if(exitRequested == true)
			return;

		if (trackNum < 32) 
		{
			try 
			{
				// these tracks are music and loop; all others are effects
				boolean isMidi = (trackNum == 0) ||
                    (trackNum == 21) || 
                    (trackNum == 23) || 
                    (trackNum == 28);

				if (((currentTrack != 0) || (trackNum != 0))) 
				{
					// is midi && music allowed ||  !is midi && effects allowed
					if ((isMidi && musicEnabled) || (!isMidi && sfxEnabled)) 
					{
						currentTrack = trackNum;

						if (player != null) 
						{
							player.close();
							Thread.yield();
							player = null;
							Thread.yield();
						}
						
						if (volume != 0) 
						{
							player = players[trackNum];
							streams[trackNum].reset();
							Thread.yield();

							player = Manager.createPlayer
								(streams[trackNum], "audio/midi");
							player.realize();
							
							volumeControl
								= (VolumeControl) player.getControl
								("VolumeControl");
							
							Thread.yield();

							player.addPlayerListener(app);
							volumeControl.setLevel(volume * 99 / 1);
							player.prefetch();
							
							if (isMidi) 
							{
								player.setLoopCount(-1);
							}
							
							player.start();
						}
					}
				}
			}
			catch (Exception e)
			{
				stopPlayer();
			}
		
		} 
		else 
		{
			stopPlayer();
		}

	}

  /**
   * checks if player is playing or not
   * @return true if player is playing something, false otherwise.
   **/
	public static final boolean isPlaying() {
		boolean retVal = false;

		if (player != null)
			retVal = (player.getState() == Player.STARTED);
		
		return retVal;
	}

	public static final void stopPlayer() {

		try {
			if (player != null) {
				player.close();
				Thread.yield();
			}
		} catch (Exception e) {
		}

		player = null;
		Thread.yield();
		currentTrack = -1;
	}

	public static boolean initialized;

  /**
	sets the initialized flag to true
	**/
	public static final void setInitialized(int param) {
		if(initialized != true)
			initialized = true;
	}

	public static final void selectMusic(boolean turnOn) {
		if (navIndex != 0) {
			playTrack((turnOn == true) ? 14 : 13);
		}
	}

	// root of the item tree of the current request and its response;
	// a node is {int[] {type, position}, byte[] data, ByteArrayOutputStream data, Vector children}
	private static Object rootNode;
	private static String appId;
	public static String serverUrl;
	private static boolean hasResponse;
	private static String requestType;

	public static int delayFrames;

	public final static boolean loadConfig() {
		DataInputStream dataIn = new DataInputStream("".getClass().getResourceAsStream("/adc"));

		try {
			beginRequest(null);
			hasResponse = true;

			if (readResponse(dataIn) == true) {
				serverUrl = readStream(0).readUTF();
				appId = readStream(1).readUTF();
				loaded = true;
			}
		} catch (Exception e) {
			serverUrl = null;
			appId = "<null>";
		}

		endRequest();
		return loaded;
	}

	public final static void beginRequest(String requestType) {

		MenuScreen.requestType = requestType;
		hasResponse = false;
		MenuScreen.rootNode = newNode(null, -3);

	}

	public final static boolean endRequest() {
		boolean retVal = false;
		retVal = (MenuScreen.hasResponse == true) || MenuScreen.sendRequest();
		MenuScreen.hasResponse = false;
		MenuScreen.rootNode = null;
		return retVal;
	}

	/** Returns the type ("key") of the node. */
	public final static int getNodeType(Object node) {
		int[] k = (int[]) ((Object[]) node)[0];
		return k[0];
	}

	public final static DataInputStream readStream(int nodeType)
			throws IOException {
		return openReader(rootNode, nodeType);
	}
	
	public final static Object getNodeObject(int nodeType) {
		return getChild(rootNode, nodeType);
	}

	public final static DataOutputStream openWriter(int nodeType) {
		return openNewWriter(rootNode, nodeType);
	}
	
	/** Adds a new child of the given type to the root node. */
	public final static Object getNode(int nodeType) {
		return newNode(rootNode, nodeType);
	}

	public final static DataInputStream openReader(Object node, int nodeType)
			throws IOException {
		return new DataInputStream(new ByteArrayInputStream(
				(byte[]) ((Object[]) getChild(node, nodeType))[1]
				));

	}

	/** Returns the first child of the given type */
	public final static Object getChild(Object node, int nodeType) {
		return findNode(node, nodeType, true);
	}

	public final static Object findNode(Object node, int
			nodeType, boolean seekFirst) 
	{
		// fetch the response first if there is none yet
		if (!hasResponse)
		{
			sendRequest();
		}

		int[] k = (int[]) ((Object[]) node)[0];
		Vector nodes = (Vector) ((Object[]) node)[3];
		int size;

		if ((size = nodes.size()) > 0) 
		{
			int pos;
			int k2 = getNodeType(nodes.elementAt(pos = k[1]));

			if (nodeType == -2)
				nodeType = k2;

			if ((seekFirst == true) || (pos >= size) || (nodeType != k2))
			{
				pos = -1;
			}

			while (++pos < size) 
			{
				Object child = nodes.elementAt(pos);

				if ((nodeType == -1) || (getNodeType(child) == nodeType)) 
				{
					k[1] = pos;
					return child;
				}
			}
		}

		return null;
	}

	/** Returns the first child. */
	public final static Object firstNode(Object node) {
		int nodeType;
		if (node != null) {
			nodeType = getNodeType(node);
			node = findNode(node, -1, true);
		} else {
			nodeType = 0;
		}

		return MenuScreen.wrapNode(node, nodeType);
	}

	/**
	 * Returns the next child of the same type as the child found last.
	 */
	public final static Object nextNode(Object node) {
		int nodeType;
		if (node != null) {
			nodeType = getNodeType(node);
			node = findNode(node, -2, false);
		} else {
			nodeType = 0;
		}

		return MenuScreen.wrapNode(node, nodeType);
	}

	public final static Object wrapNode(Object node, int nodeType) {
		if ((node != null) && getNodeType(node) != ++nodeType) {
			Vector nodes = new Vector();
			nodes.addElement(node);
			node = MenuScreen.newNode(null, nodeType);
			((Object[]) node)[3] = nodes;
		}
		return node;
	}

	/** Adds a child one level deeper and advances the position of the node by one. */
	public final static void incrementCount(Object node) {
		MenuScreen.newNode(node, getNodeType(node) + 1);
		((int[]) ((Object[]) node)[0])[1] += 1;
	}

	public final static DataOutputStream openNewWriter(Object parent,
			int nodeType) {
		Vector nodes = (Vector) ((Object[]) parent)[3];
		int siz = getNodeType(parent);
		Object node;

		if (nodes.size() > 0
				&& getNodeType(node = nodes.lastElement()) == siz + 1)
			nodes = (Vector) ((Object[]) node)[3];

		node = new Object[4];
		((Object[]) node)[0] = new int[2];
		((int[]) ((Object[]) node)[0])[0] = nodeType;
		((Object[]) node)[2] = new ByteArrayOutputStream();
		nodes.addElement(node);
		return new DataOutputStream(
				(ByteArrayOutputStream) ((Object[]) node)[2]);
	}

	/** Allocates a new node. */
	public final static Object newNode(Object parent, int nodeType) {
		Object node = new Object[4];
		((Object[]) node)[0] = new int[2];
		((int[]) ((Object[]) node)[0])[0] = nodeType;
		((Object[]) node)[3] = new Vector();

		if (parent != null) {
			((Vector) ((Object[]) parent)[3]).addElement(node);
		}

		return node;
	}

	/** Actually sends a request and fetches a response. */
	public final static boolean sendRequest() {
		hasResponse = false;
		HttpConnection httpConn = null;
		DataInputStream dataIn = null;
		DataOutputStream dataOut = null;

		try {
			httpConn = (HttpConnection) Connector.open(MenuScreen.serverUrl);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpConn.setRequestProperty("X-Ver", version);
			httpConn.setRequestProperty("X-App-id", appId);
			
			if (profileName != null)
				httpConn.setRequestProperty("X-User-uid", profileName);
			
			httpConn.setRequestProperty("X-R-type", MenuScreen.requestType);
			httpConn.setRequestProperty("X-Locale", view.getLocale());

			if (vendor.equals(new String("")) == false)
				httpConn.setRequestProperty("X-Vendor", vendor);
			
			dataOut = httpConn.openDataOutputStream();
			MenuScreen.writeTree(dataOut);
			dataOut.close();
			dataOut = null;

			if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
				dataIn = httpConn.openDataInputStream();
				hasResponse = (httpConn.getLength() == 0)
						|| MenuScreen.readResponse(dataIn);
				delayFrames = httpConn.getHeaderFieldInt("X-Status",
						400);
			} else {
				delayFrames = 400;
			}
		} catch (Exception e) {
			delayFrames = 400;
		} finally {
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (Exception e) {
				}
			}

			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (Exception e) {
				}
			}

			if (httpConn != null) {
				try {
					httpConn.close();
				} catch (Exception e) {
				}
			}
		}

		return hasResponse;
	}

	public final static boolean readResponse(DataInputStream dataIn)
			throws IOException {
		boolean retVal = false;

		try {
			int seed = dataIn.readInt();
			int key = seed * -seed;
			int exponent = dataIn.readInt() ^ key;
			int rand = key * -key;
			int modulo = dataIn.readInt() ^ rand;
			int length;

			if ((length = dataIn.readInt()) < 0 || length > 2 * 1024 * 1024)
				throw new IOException();

			byte[] alldata = new byte[length];

			for (int i = 0; i < length; i++) {
				dataIn.read(alldata, i, 1);
				MenuScreen.lastActivityTime = System.currentTimeMillis();
			}

			while (--length >= 0)
				alldata[length] ^= (rand = rand * exponent % modulo);

			if (dataIn.readInt() == checksum(alldata, 0)) {
				dataIn = new DataInputStream(new ByteArrayInputStream(alldata));
				readNodes(dataIn,
						(Vector) (((Object[]) rootNode)[3] = new Vector()),
						alldata.length);
				retVal = true;
			}

		} finally {
			if (dataIn != null)
				dataIn.close();
		}

		return retVal;
	}

	public final static void readNodes(DataInputStream dataIn, Vector nodes,
			int size) throws IOException {
		int nodeType;
		int length;
		Object[] node;

		while (size > 0) {
			((Object[]) (node = new Object[4]))[0] = new int[2];
			((int[]) ((Object[]) node)[0])[0] = nodeType = dataIn
					.readUnsignedShort();
			length = dataIn.readUnsignedShort();
			size -= 4 + length;
			if ((nodeType & 0x8000) != 0) {
				Vector nodes2 = new Vector();
				readNodes(dataIn, nodes2, length);
				((Object[]) node)[3] = nodes2;
			} else {
				byte[] buf = new byte[length];
				dataIn.readFully(buf);
				((Object[]) node)[1] = buf;
			}
			nodes.addElement(node);
		}
	}

	public final static void writeTree(DataOutputStream dataOut)
			throws IOException {
		Vector chunks = new Vector();
		int tot = serializeNode((Object[]) rootNode, chunks) - 4;
		chunks.removeElementAt(chunks.size() - 1);

		byte[] chunk;
		int siz;
		int seed = 0;
		int rand = 2796203;

		try {
			dataOut.writeInt(0);
			dataOut.writeInt(125);
			dataOut.writeInt(rand ^ 0);
			int i, j;

			siz = chunks.size();
			while (--siz >= 0)
				seed = checksum((byte[]) chunks.elementAt(siz), seed);

			// the body is scrambled with a zero key
			siz = -1;
			for (j = chunks.size(); ++siz < j;) {
				i = (chunk = (byte[]) chunks.elementAt(siz)).length;
				while (--i >= 0)
					chunk[i] ^= 0;
			}

			dataOut.writeInt(tot);
			siz = chunks.size();
			while (--siz >= 0)
				dataOut.write((byte[]) chunks.elementAt(siz));
			dataOut.writeInt(seed);
		} finally {
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	public final static int serializeNode(Object[] node, Vector chunks)
			throws IOException {
		int retVal = 0;

		Vector nodes = (Vector) ((Object[]) node)[3];
		if (nodes != null) {
			int stackSize = chunks.size();
			int taip = -1;
			int siz;
			Object[] child;
			Vector nodes2;

			// children that each wrap a single item of one type are written flat
			for (siz = nodes.size(); --siz >= 0;) {
				child = (Object[]) nodes.elementAt(siz);
				if (getNodeType(child) != ((int[]) ((Object[]) node)[0])[0] + 1)
					break;
				if (((nodes2 = (Vector) ((Object[]) child)[3]) == null || nodes2
						.size() != 1))
					break;
				child = (Object[]) nodes2.elementAt(0);
				if (taip == -1)
					taip = getNodeType(child);
				else if (taip != getNodeType(child))
					break;
				retVal += serializeNode(child, chunks);
			}

			if (siz >= 0) {
				chunks.setSize(stackSize);
				retVal = 0;
				for (siz = nodes.size(); --siz >= 0;) {
					retVal += serializeNode((Object[]) nodes.elementAt(siz),
							chunks);
				}
			}
		} else {
			byte[] data = ((ByteArrayOutputStream) ((Object[]) node)[2])
					.toByteArray();
			chunks.addElement(data);
			retVal = data.length;
		}

		int nodeType = ((int[]) ((Object[]) node)[0])[0];
		int size = retVal;

		byte[] buf = new byte[4];
		buf[0] = (byte) (nodeType >> 8);
		buf[1] = (byte) nodeType;
		buf[2] = (byte) (size >> 8);
		buf[3] = (byte) size;

		chunks.addElement(buf);
		return retVal + 4;
	}

	public static boolean loaded;

	/* *** SERVER COMMUNICATION ************************************************ */
	public static final int login(String temp1) {
		profileName = temp1;
		try {
			beginRequest("login");
			DataOutputStream dataOut = MenuScreen.openWriter(13);
			dataOut.writeUTF(temp1);
			DataInputStream dataIn = MenuScreen.readStream(15);
			dataIn.readByte();

			endRequest();
		} catch (Exception e) 
		{
			errorFlag = 1;
		}
		
		if (delayFrames != 200)
		{
			errorFlag = 1;
		}
		
		return delayFrames;
	}

	public static String profileName;

	public static String lastRankLabel;

	public static String hintText;

	public static final String register(String temp1) {
		try {
			// no user id is sent with a registration
			profileName = null;
			beginRequest("register");
			MenuScreen.openWriter(12).writeUTF(temp1);
			MenuScreen.openWriter(0).writeUTF(MenuScreen.appId);
			MenuScreen.openWriter(1).writeUTF(MenuScreen.version);
			MenuScreen.openWriter(2).writeUTF("SPL");
			MenuScreen.openWriter(3).writeUTF("nok5530");
			MenuScreen.openWriter(4).writeUTF("Nokia");
			temp1 = System
					.getProperty("microedition.platform");
			if (temp1 == null)
				temp1 = "<null>";
			MenuScreen.openWriter(5).writeUTF(temp1);
			temp1 = System.getProperty("microedition.profiles");
			if (temp1 == null)
				temp1 = "<null>";
			MenuScreen.openWriter(6).writeUTF(temp1);
			temp1 = System
					.getProperty("microedition.configuration");
			if (temp1 == null)
				temp1 = "<null>";
			MenuScreen.openWriter(7).writeUTF(temp1);
			
			// tells what locale we're in
			temp1 = System
					.getProperty("microedition.locale");
			if (temp1 == null)
				temp1 = "<null>";
			MenuScreen.openWriter(8).writeUTF(temp1);
			MenuScreen.openWriter(9).writeUTF(MenuScreen.appId);
			MenuScreen.openWriter(11).writeUTF("int");

			profileName = readStream(13).readUTF();
			hintText = readStream(14).readUTF();
			endRequest();
		} catch (Exception e) {
			errorFlag = 1;
		}
		
		return profileName;
	}

  /**
   * sends the results to the server
   **/
	public static final void sendResults() {
		try {
			beginRequest(new String("send_results"));

			Object parent = MenuScreen.getNode(0x9000);
			int i = -1;
			
			while (++i < 6) 
			{
				MenuScreen.incrementCount(parent);
				MenuScreen.openNewWriter(parent, 22).writeByte((byte) (0 + i));
				MenuScreen.openNewWriter(parent, 18).writeInt(optionSpriteIds[i]);

				if (i == 0) 
				{
					MenuScreen.openNewWriter(parent, 19).writeInt
						((int)score);
				}
			}
			
			byte[] timeDiffBuffer = new byte[] { 
				headerBytes[0], headerBytes[1], headerBytes[2], headerBytes[3],
				headerBytes[4], headerBytes[5], headerBytes[6], headerBytes[7],
				headerBytes[8], headerBytes[9], headerBytes[10], headerBytes[11]
			};

			DataOutputStream dataOut =
				MenuScreen.openWriter(24);
			
			dataOut.write
				(timeDiffBuffer, 0, timeDiffBuffer.length);
                        
			endRequest();
		} catch (Exception e) {
			errorFlag = 1;
		}
	}
	
  /**
   * sends the new player name to the server
   **/
	public static final void changeName() {
		try {
			beginRequest("change_name");
			MenuScreen.openWriter(12).writeUTF(lastRankLabel);
			DataInputStream dataIn = readStream(15);
			dataIn.readByte();
			hintText = readStream(14).readUTF();
			endRequest();
		} catch (Exception e) {
			errorFlag = 1;
		}
	}

  /**
   * gets highscores list from server
   **/
	public static final int loadStats(int scope, int recordOffset,
			boolean includeMine) {
		try 	
		{
			beginRequest(new String("get_stats"));
			MenuScreen.openWriter(22)
					.writeByte((byte) scope);
			MenuScreen.openWriter(21)
					.writeByte((byte) 50);
			MenuScreen.openWriter(20)
					.writeByte((byte) recordOffset);
			MenuScreen.openWriter(28)
					.writeByte((byte) (includeMine ? 1 : 0));
			count = 0;
			count = readStream
					(26).readInt();

			bestIndex = 0x0FFFFFFF;
			Object parent = MenuScreen.getNodeObject
					(0x9000);

			int i = 0;
			
			for (Object node = MenuScreen.firstNode(parent); node != null; node = MenuScreen
					.nextNode(parent)) 
			{
				rankNames[i] = MenuScreen.openReader(node,
						12).readUTF();
				playerScores[i] = MenuScreen.openReader(node,
						18).readInt();
				
				if (MenuScreen.getChild(node, 25) != null) 
				{
					bestIndex = (MenuScreen.openReader(node,
							25).readByte() == 1) ? i
							: bestIndex;
				}
				i++;
			}
			
			myScore = readStream(18).readInt();
		} catch (Exception e) {
			errorFlag = 1;
		}
		
		return delayFrames;
	}

	public static boolean musicEnabled;
	public static boolean sfxEnabled;
	public static int volume;
	
	public static byte headerBytes[];
}
