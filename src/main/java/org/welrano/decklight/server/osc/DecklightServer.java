/*
 * OSC server that receives commands, dispatches them by the command segment of the address to a
 * DecklightImpl, and returns encoded replies. It also serves as that engine's PitchTechInfo
 * callback, pushing log messages, play state changes and port values to every registered client. A
 * client is registered by socket address on its first message and greeted with a log message. It
 * is dropped when it says byebye or when a broadcast to it fails. The client set is shared between
 * the handler and broadcasts, so it is only touched while holding its lock. Command arguments are
 * read by position and cast, and cast, index and null failures are turned into OSC error codes.
 */
package org.welrano.decklight.server.osc;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.welrano.decklight.Version;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.LogMessage;
import org.welrano.decklight.bridge.PitchTechInfo;
import org.welrano.decklight.bridge.PlayState;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.server.DecklightImpl;
import org.welrano.osc.IOSCHandler;
import org.welrano.osc.IOSCTransport;
import org.welrano.osc.OSCException;
import org.welrano.osc.OSCPeer;
import org.welrano.osc.OSCTransportTCPServer;
import org.welrano.osc.OSCTransportUDP;

public class DecklightServer implements IOSCHandler, PitchTechInfo {

	/**
	 * The first placeholder takes the time-of-day salutation and the second takes the ordinal
	 * connection index.
	 */
	private static final String WELCOME_MESSAGE = 
			"Good %s, prof. Marlow. " +
			"I'm ready for my %s lesson.";

	// ===========================================================================

	private final OSCPeer server;
	private final DecklightImpl decklight;

	/**
	 * Filled once in the constructor and keyed by type name; addBouncelet reads only from here, so
	 * an unknown name passes null on to the engine.
	 */
	private final Map<String, BounceletInfo> bounceletTypes = new HashMap<String, BounceletInfo>();

	/**
	 * Guarded by synchronizing on the set itself, both in handle and in broadcast.
	 */
	private final Set<SocketAddress> clients = new HashSet<SocketAddress>();
	/**
	 * When set, a byebye command also calls decklight.byebye in addition to removing the client.
	 */
	private final boolean slave;

	/**
	 * Counts registrations over the server's lifetime and is never decreased on byebye; it only
	 * drives the welcome text.
	 */
	private int connectionCount = 0;

	// ===========================================================================

	public DecklightServer(int portNum, boolean isTcp, boolean slave) throws IOException {
		IOSCTransport transport;
		// The transport is chosen by the flag, and the same OSCPeer API is used above it for both.
		if (isTcp) {
			transport = new OSCTransportTCPServer(portNum);
		} else {
			transport = new OSCTransportUDP(portNum);
		}
		this.server = new OSCPeer(transport);

		// The handler is registered under the root name that handle compares against address[1].
		server.installHandler("/Decklight4", this);

		this.slave = slave;

		// Instantiate decklight for this server
		decklight = new DecklightImpl(this);

		// "cache" array of bouncelet types 
		for (BounceletInfo b : decklight.getBounceletTypeInfos()) {
			// If two types report the same name, the later one replaces the earlier.
			bounceletTypes.put(b.getName(), b);
		}
	}

	// ===========================================================================
	// OSC Server
	// ===========================================================================

	@Override
	public Object[] handle(SocketAddress peer, String[] address, int addrIdx, StringBuilder typeString, long timestamp, Object... args) throws OSCException {

		// Index 1 holds the root name and index 2 the command, so shorter addresses are ignored
		// with a null reply; a wrong root name is only logged and the command is still run.
		if (address.length <= 2) return null;
		if (!address[1].equals("/Decklight4".substring(1))) {
			System.err.println("Command received under \"" + address[1] +
					"\" instead of \"" + "/Decklight4".substring(1)+ "\"");
		}

		// Registering under the lock means two concurrent first messages from the same peer
		// register it only once.
		synchronized (clients) {
			// First call: register new client
			if (!clients.contains(peer)) {
				registerNewClient(peer);
			}
		}

		try {
			String command = address[2];

			// Query commands return their encoded result directly; all other known commands fall
			// through to the empty reply below.
			if (command.equals("commit")) {
				commit(args);  
			} else 
				if (command.equals("getTime")) {
					return getTime();
				} else if (command.equals("getBounceletTypes")) {
					return getBounceletTypes();
				} else if (command.equals("getTypeInfo")) {
					return getTypeInfo(args);
				} else if (command.equals("getTypeSkill")) {
					return getTypeSkill(args);
				} else 
					if (command.equals("listenToOutputPort")) {
						listenToOutputPort(args);
					} else if (command.equals("venerateProfMarlow")) {
						// nothing to do
					} else 
						if (command.equals("addBouncelet")) {
							addBouncelet(args);
						} else if (command.equals("removeBouncelet")) {
							removeBouncelet(args);
						} else 
							if (command.equals("addConnection")) {
								addConnection(args);
							} else if (command.equals("removeConnection")) {
								removeConnection(args);
							} else 
								if (command.equals("setPlayState")) {
									setPlayState(args);
								} else if (command.equals("setInput")) {
									setInput(args);
								} else 
									if (command.equals("byebye"))	{
										if (slave) decklight.byebye();
										synchronized (clients) {
											// Removing the peer means its next message registers
											// it again and produces a new welcome with a higher
											// count.
											clients.remove(peer);
										}
									} else {
										// Unknown command names are reported as undefined.
										throw new OSCException(OSCException.Error.undefined);
									}
			return new Object[0];
		} catch (OSCException e) {
			// Rethrown as is so codes raised by helpers, such as infeasable, are not rewritten as
			// failed.
			throw e;

		} catch (ClassCastException e) {
			// Wrong argument types map to mismatch, too few arguments to missing, and null
			// arguments that fail unboxing to corrupt.
			throw new OSCException(OSCException.Error.mismatch);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new OSCException(OSCException.Error.missing);
		} catch (NullPointerException e) {
			throw new OSCException(OSCException.Error.corrupt);
		} catch (IllegalArgumentException e) {
			// This also covers IllegalArgumentException from Cromagnon decoding and negative array
			// lengths.
			throw new OSCException(OSCException.Error.failed);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OSCException(OSCException.Error.failed);
		}
	}

	// ===========================================================================
	// Server-related stuff
	// ===========================================================================

	private static String getSalutation() {
		// Greetings, depending on time of day
		Calendar now = Calendar.getInstance();
		int time = now.get(Calendar.HOUR_OF_DAY);
		// Hours 23 to 4 give Night, 18 to 22 Evening, 12 to 17 Afternoon and 5 to 11 Morning; for
		// example hour 3 gives Night.
		if (time >= 23 || time <= 4) {
			return "Night";
		} else if (time >= 18) {
			return "Evening";
		} else if (time >= 12) {
			return "Afternoon";
		} else {
			return "Morning";
		}
	}

	// ===========================================================================

	private void registerNewClient(SocketAddress peer) {
		// Called from handle while holding the clients lock.
		clients.add(peer);

		// Generate number - corrected for
		// 11th, 12th, 13th, 211th etc
		connectionCount++;
		// For example count 2 gives "second", 22 gives units 2 and tens 2 so "22nd", 112 gives
		// tens 1 so "112th", and 4 gives "4th".
		int units = connectionCount % 10;
		int tens = (connectionCount / 10) % 10;
		String index;
		if (connectionCount <= 3) {
			// first 3 get special treatment
			String[] specials = new String[] {
					"first", "second", "third"
			};
			index = specials[connectionCount - 1];
		} else if (units >= 1 && units <= 3 && tens != 1) {
			String[] suffixes = new String[] {
					"st", "nd", "rd"
			};
			String suffix = suffixes[units -1];
			index = String.valueOf(connectionCount) + suffix;
		} else {
			index = String.valueOf(connectionCount) + "th";
		}

		String text = String.format(WELCOME_MESSAGE, 
				getSalutation(), index);
		// Item id -1 is used for this message, and it is sent only to the new peer through send,
		// not broadcast.
		LogMessage message = new LogMessage(Level.INFO, LogMessage.LocationType.DECKLIGHT, -1,
				"Information", text,
				decklight.getTime());
		Object[] args = Cromagnon.fromLogMessage(message);
		send(peer, "logMessage", args);
	}

	// ===========================================================================
	// Decklight - General commands
	// ===========================================================================

	private void commit(Object... args) {
		// The first argument must arrive as a Long; an Integer here causes a mismatch error.
		Long when = (Long) args[0];
		decklight.commit(when);
	}

	// ===========================================================================

	private Object[] getTime() {
		// Boxed as a Double in the single-element reply.
		double result = decklight.getTime();
		return new Object[] { result };
	}

	// ===========================================================================

	private Object[] getBounceletTypes() {
		Collection<String> bounceletTypes = decklight.getBounceletTypes();
		return Cromagnon.fromStringCollection(bounceletTypes);
	}

	// ===========================================================================

	private Object[] getTypeInfo(Object... args) throws OSCException {
		String name = (String) args[0];
		// A null name is rejected as infeasable, while a name with no type info yields an empty
		// reply rather than an error.
		if (name == null) throw new OSCException(OSCException.Error.infeasable);
		BounceletInfo info = decklight.getBounceletTypeInfo(name);
		if (info == null) {
			return new Object[] {};
		} else {
			return Cromagnon.fromBouncelet(info);
		}
	}

	// ===========================================================================

	private Object[] getTypeSkill(Object... args) throws OSCException {
		String name = (String) args[0];
		if (name == null) throw new OSCException(OSCException.Error.infeasable);
		SkillType result = decklight.getBounceletSkillType(name);
		return new Object[] {result.ordinal()};
	}

	// ===========================================================================

	private void listenToOutputPort(Object... args) {
		// Expects bounceletId, portNum and enabled as Integer, Integer and Boolean, in that order.
		int bounceletId = (Integer) args[0];
		int portNum = (Integer) args[1];
		boolean enabled = (Boolean) args[2];
		decklight.listenToOutputPort(bounceletId, portNum, enabled);
	}

	// ===========================================================================
	// Decklight - Runtime commands
	// ===========================================================================

	private void addBouncelet(Object... args) throws OSCException {
		int bounceletId = (Integer) args[0];
		String bounceletName = (String) args[1];
		if (bounceletName == null) throw new OSCException(OSCException.Error.infeasable);

		// Looks the type up in the constructor's cache, not in the engine.
		BounceletInfo info = bounceletTypes.get(bounceletName);
		decklight.addBouncelet(bounceletId, info);
	}

	// ===========================================================================

	private void removeBouncelet(Object... args) {
		int bounceletId = (Integer) args[0];
		decklight.removeBouncelet(bounceletId);
	}

	// ===========================================================================

	private void addConnection(Object... args) throws OSCException {
		int connectionId = (Integer) args[0];
		int srcId = (Integer) args[1];
		String srcName = (String) args[2];
		if (srcName == null) throw new OSCException(OSCException.Error.infeasable);
		int dstId = (Integer) args[3];
		String dstName = (String) args[4];
		if (dstName == null) throw new OSCException(OSCException.Error.infeasable);

		decklight.addConnection(connectionId, srcId, srcName, dstId, dstName);
	}

	// ===========================================================================

	private void removeConnection(Object... args) {
		int cId = (Integer) args[0];
		decklight.removeConnection(cId);
	}

	// ===========================================================================

	private void setPlayState(Object... args) {
		int pNum = (Integer) args[0];
		long when = (Long) args[1];
		// The play state travels as an ordinal; an out-of-range number throws
		// ArrayIndexOutOfBoundsException, which is reported as missing.
		PlayState state = PlayState.values()[pNum];

		decklight.setPlayState(state, when);
	}

	// ===========================================================================


	private void setInput(Object... args) {
		int bounceletId = (Integer) args[0];
		String portName = (String) args[1];

		// The target port's Java type lets Cromagnon.toValue rebuild a typed value from args[2],
		// which may be a single scalar or a flattened Object[].
		Class<?> dataType = decklight.getInputType(bounceletId, portName);

		Object value = Cromagnon.toValue(dataType, args[2]);

		decklight.setInput(bounceletId, portName, value);
	}

	// ===========================================================================
	// Client communication
	// ===========================================================================

	// TODO: Change String -> Address with cache!
	private void broadcast(String message, Object... args) {
		// NOTE: Prefix is manually added
		message = "/PitchTech/" + message;

		// Disconnect failed clients
		synchronized (clients) {
			// An explicit iterator lets a failing client be removed during traversal; the lock is
			// held across all sends.
			Iterator<SocketAddress> iter = clients.iterator();
			while (iter.hasNext()) {
				SocketAddress addr = iter.next();
				try {
					server.send(addr, message, args);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("Removing faulty client: " + addr);
					iter.remove();
				}
			}
		}
	}

	// ===========================================================================

	private void send(SocketAddress addr, String message, Object... args) {
		// NOTE: Prefix is manually added
		message = "/PitchTech/" + message;

		try {
			// A failed send here is only printed, and unlike broadcast it does not remove the
			// client.
			server.send(addr, message, args);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ===========================================================================
	// PitchTechInfo
	// ===========================================================================

	@Override
	public void logMessage(LogMessage message) {
		Object[] args = Cromagnon.fromLogMessage(message);
		broadcast("logMessage", args);
	}

	// ===========================================================================

	@Override
	public void playStateChanged(PlayState playState) {
		// Sent as an ordinal, matching how setPlayState reads it back.
		Object[] args = new Object[] { playState.ordinal() };
		broadcast("playStateChanged", args);
	}

	// ===========================================================================

	@Override
	public void portValueChanged(int bounceletId, int portNum, boolean isOutput, Object value) {
		// The value is flattened by Cromagnon.fromValue; a null value is sent as null.
		Object[] args = new Object[] {
				bounceletId, portNum, isOutput, 
				Cromagnon.fromValue(value)};
		broadcast("portValueChanged", args);
	}

	// ===========================================================================
	// main()
	// ===========================================================================

	/**
	 * Prints usage/help output
	 */
	private static void printHelpAndExit() {
		System.out.println("Usage: java -jar Decklight4.jar [port_num] [tcp|udp]");
		System.out.println(" Default port num: 61453");
		System.out.println(" Default transport: udp");
		System.exit(1);
	}

	// ===========================================================================

	public static void main(String[] args) {


		// More than three arguments, or a lone help flag, prints usage and exits with status 1.
		if (args.length > 3)
			printHelpAndExit();

		if (args.length == 1 && (args[0].equals("-h")||args[0].equals("--help")))
			printHelpAndExit();

		// Defaults
		int portNum = 61453;
		boolean isTcp = false;
		boolean slave = false;


		// Arguments may come in any order and are matched without regard to case; a later port or
		// transport word overrides an earlier one, and any other word that is not a number ends
		// the program through the help output.
		for (String arg: args) {
			if (arg.equalsIgnoreCase("tcp")) {
				isTcp = true;
			} else if (arg.equalsIgnoreCase("udp")) {
				isTcp = false;
			} else if (arg.equalsIgnoreCase("slave")) {
				slave = true;
			} else {
				// try to interpret as port number
				try {
					portNum = Integer.parseInt(arg);
				} catch (NumberFormatException e) {
					printHelpAndExit();
				}
			}
		}

		// ---
		long clock = System.currentTimeMillis();

		System.out.println(Version.getFullAppString());
		try {
			// The constructor opens the transport, installs the handler and builds the engine; the
			// instance is not stored here.
			new DecklightServer(portNum, isTcp, slave);
			// The measured time includes engine construction and the caching of bouncelet types.
			long duration = System.currentTimeMillis() - clock;
			System.out.println("Server started in " + duration + "ms");
			System.out.println("Good Morning, Prof. Marlow. I'm ready for my first lesson.");
		} catch (IOException e) {
			System.err.println("Failed to create server:");
			e.printStackTrace();
		}
	}
}
