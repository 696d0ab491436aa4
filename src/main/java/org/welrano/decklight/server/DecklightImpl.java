/*
 * Bridges the DecklightInfo interface to a Decklight engine that it creates itself, mapping
 * caller-chosen integer ids to engine bouncelets and connections. Bouncelet templates come from
 * the engine's type map, which is fetched on first use. addBouncelet creates a new instance of a
 * template and registers it under the id; connections and inputs are then addressed by that id and
 * a port name. As the listener for play-state and graph events, it records play state under a
 * lock, turns log events into LogMessage records and forwards them, along with port value changes,
 * to the PitchTechInfo.
 */
package org.welrano.decklight.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.decklight.Port;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.DecklightInfo;
import org.welrano.decklight.bridge.InputPortInfo;
import org.welrano.decklight.bridge.LogMessage;
import org.welrano.decklight.bridge.OutputPortInfo;
import org.welrano.decklight.bridge.PitchTechInfo;
import org.welrano.decklight.bridge.PlayState;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.Severity;

public class DecklightImpl implements DecklightInfo, PlayStateChangeListener, GraphListener {

    private final Decklight server;
    private final PitchTechInfo pitchTech;
    /**
     * Keys are ids chosen by callers, not the engine's own bouncelet ids. The concurrent map lets
     * setInput, getInputType and the listener callbacks read it without the method-level lock.
     */
    private final Map<Integer, BounceletBase> bouncelets;
    /**
     * Keyed by caller-chosen connection id and written only inside synchronized methods.
     */
    private final Map<Integer, ConnectionImpl> connections;
    
    /**
     * Null until the first type query; after that, the engine's name-to-template map is reused.
     */
    private Map<String, BounceletBase> types;
    
    /**
     * Written under playStateLock both by the engine callback and by the completion runnable
     * passed in setPlayState; threads waiting on the lock are woken with notifyAll.
     */
    private PlayState playState;
    private final Object playStateLock;
    /**
     * Guarded by synchronizing on the queue itself; each added message wakes any waiters.
     */
    private final Queue<LogMessage> logMessages;
    
    public DecklightImpl(PitchTechInfo pitchTech) {
        types = null;
        playState = PlayState.STOP;
        playStateLock = new Object();
        bouncelets = new ConcurrentHashMap<Integer, BounceletBase>();
        connections = new HashMap<Integer, ConnectionImpl>();
        logMessages = new LinkedList<LogMessage>();
        server = new Decklight();
        this.pitchTech = pitchTech;
        server.addPlayStateChangeListener(this);
        server.addGraphListener(this);
    }

    @Override
    public Collection<String> getBounceletTypes() {
        if (types == null) {
            types = server.getBounceletTypes();
        }
        // Copies the keys into a new list sorted alphabetically, so callers can change the result
        // without touching the cached map.
        List<String> result = new ArrayList<String>(types.keySet());
        Collections.sort(result);
        return result;
    }

    @Override
    public Collection<BounceletInfo> getBounceletTypeInfos() {
        if (types == null) {
            types = server.getBounceletTypes();
        }
        Collection<BounceletInfo> result = new ArrayList<BounceletInfo>();
        // A new BounceletImpl is made on each call, so the port lists cached inside one wrapper
        // are not shared with wrappers from other calls.
        for (BounceletBase bouncelet : types.values()) {
            result.add(new BounceletImpl(bouncelet));
        }
        return result;
    }

    @Override
    public BounceletInfo getBounceletTypeInfo(String name) {
        if (types == null) {
            types = server.getBounceletTypes();
        }
        // An unknown type name yields null here, whereas the id-based methods below throw
        // IllegalArgumentException.
        BounceletBase bouncelet = types.get(name);
        if (bouncelet == null) {
            return null;
        }
        return new BounceletImpl(bouncelet);
    }
    

    @Override
    public SkillType getBounceletSkillType(String name) {
        if (types == null) {
            types = server.getBounceletTypes();
        }
        BounceletBase bouncelet = types.get(name);
        if (bouncelet == null) {
            return null;
        }
        return bouncelet.getSkillType();
    }

    @Override
    public long getTime() {
        return server.getTime();
    }

    @Override
    public void listenToOutputPort(int bounceletId, int portNum, boolean listen) {
    }

    @Override
    public void venerateProfessorDrake() {
    }

    @Override
    public synchronized void addBouncelet(int bounceletId, BounceletInfo bounceletType) {
        // The cast requires a BounceletInfo produced by this class's type queries; any other
        // implementation causes a ClassCastException.
        BounceletImpl info = (BounceletImpl) bounceletType;
        BounceletBase template = info.getTarget();
        // A new instance is created so the template held in the type map is never itself added to
        // the engine.
        BounceletBase instance = template.newInstance();
        server.addBouncelet(instance);
        bouncelets.put(bounceletId, instance);
    }

    @Override
    public synchronized void removeBouncelet(int bounceletId) {
        BounceletBase bouncelet = bouncelets.remove(bounceletId);
        if (bouncelet == null) {
            throw new IllegalArgumentException("Unknown bouncelet");
        }
        server.removeBouncelet(bouncelet);
    }
    
    /**
     * Linear search by name; the first port with that name is returned, or null when none match.
     */
    private OutputPort<?> getOutputPort(BounceletBase bouncelet, String name) {
        for (OutputPort<?> port: bouncelet.getOutputPorts()) {
            if (port.getName().equals(name)) {
                return port;
            }
        }
        return null;
    }

    private InputPort<?> getInputPort(BounceletBase bouncelet, String name) {
        for (InputPort<?> port: bouncelet.getInputPorts()) {
            if (port.getName().equals(name)) {
                return port;
            }
        }
        return null;
    }

    @Override
    public synchronized void addConnection(int connectionId,
            int srcId, OutputPortInfo srcInfo,
            int dstId, InputPortInfo dstInfo) {
        // Only the port names are taken from the info objects. Those describe the template's
        // ports, so the matching ports are looked up again on the registered instances.
        PortImpl srcImpl = (PortImpl) srcInfo;
        InputPortImpl dstImpl = (InputPortImpl) dstInfo;
        
        BounceletBase src = bouncelets.get(srcId);
        BounceletBase dst = bouncelets.get(dstId);
        if (src == null) {
            throw new IllegalArgumentException("Unknown source bouncelet");
        }
        if (dst == null) {
            throw new IllegalArgumentException("Unknown destination bouncelet");
        }
        OutputPort srcPort = getOutputPort(src, srcImpl.getName());
        InputPort dstPort = getInputPort(dst, dstImpl.getName());
        if (srcPort == null) {
            throw new IllegalArgumentException("Unknown source port");
        }
        if (dstPort == null) {
            throw new IllegalArgumentException("Unknown dstination port");
        }
        // The engine is connected before the record is stored, so if the engine call throws, no
        // connection id is recorded.
        server.addConnection(srcPort, dstPort);
        ConnectionImpl c = new ConnectionImpl(src, srcPort, dst, dstPort);
        connections.put(connectionId, c);
    }

    @Override
    public synchronized void addConnection(int connectionId,
            int srcId, String srcPortName,
            int dstId, String dstPortName) {
        BounceletBase src = bouncelets.get(srcId);
        BounceletBase dst = bouncelets.get(dstId);
        if (src == null) {
            throw new IllegalArgumentException("Unknown source bouncelet");
        }
        if (dst == null) {
            throw new IllegalArgumentException("Unknown destination bouncelet");
        }
        OutputPort srcPort = getOutputPort(src, srcPortName);
        InputPort dstPort = getInputPort(dst, dstPortName);
        if (srcPort == null) {
            throw new IllegalArgumentException("Unknown source port");
        }
        if (dstPort == null) {
            throw new IllegalArgumentException("Unknown dstination port");
        }
        // Same steps as the overload above, but with the port names given directly.
        server.addConnection(srcPort, dstPort);
        ConnectionImpl c = new ConnectionImpl(src, srcPort, dst, dstPort);
        connections.put(connectionId, c);
    }

    @Override
    public synchronized void removeConnection(int connectionId) {
        // The record is removed from the map before the engine call, using the exact port objects
        // saved when the connection was added.
        ConnectionImpl c = connections.remove(connectionId);
        if (c == null) {
            throw new IllegalArgumentException("Unknown connection");
        }
        server.removeConnection(c.getSrcPort(), c.getDstPort());
    }

    @Override
    public void setInput(int bounceletId, InputPortInfo port,
            Object value) {
        // Like addConnection, only the port name is used, and the port is re-found on the
        // registered instance rather than the template.
        InputPortImpl portImpl = (InputPortImpl) port;
        BounceletBase bouncelet = bouncelets.get(bounceletId);
        if (bouncelet == null) {
            throw new IllegalArgumentException("Unknwon bouncelet");
        }
        InputPort inputPort = getInputPort(bouncelet, portImpl.getName());
        if (inputPort == null) {
            throw new IllegalArgumentException("Unknown input port");
        }
        // The value is passed to the engine unchanged; no type check against the port happens
        // here.
        server.setInput(inputPort, value);
    }

    @Override
    public void setInput(int bounceletId, String portName, Object value) {
        BounceletBase bouncelet = bouncelets.get(bounceletId);
        if (bouncelet == null) {
            throw new IllegalArgumentException("Unknwon bouncelet");
        }
        InputPort port = getInputPort(bouncelet, portName);
        if (port == null) {
            throw new IllegalArgumentException("Unknown input port");
        }
        server.setInput(port, value);
    }
    

    @Override
    public Class<?> getInputType(int bounceletId, String portName) {
        BounceletBase bouncelet = bouncelets.get(bounceletId);
        if (bouncelet == null) {
            throw new IllegalArgumentException("Unknwon bouncelet");
        }
        InputPort<?> port = getInputPort(bouncelet, portName);
        if (port == null) {
            throw new IllegalArgumentException("Unknown input port");
        }
        // Returns the port's Java class, not the bridge DataType description.
        return port.getDataType();
    }

    @Override
    public void setPlayState(final PlayState playState, long when) {        
        // Maps the bridge enum onto the engine enum by matching constant names.
        org.welrano.decklight.play.PlayState corePlayState = null;
        switch (playState) {
        case STOP:
            corePlayState = org.welrano.decklight.play.PlayState.STOP;
            break;
        case PAUSE:
            corePlayState = org.welrano.decklight.play.PlayState.PAUSE;
            break;
        case PLAY:
            corePlayState = org.welrano.decklight.play.PlayState.PLAY;
            break;
        }
        // playState is not set here. The engine receives a callback that, when run, records the
        // requested state and wakes threads waiting on playStateLock.
        server.setPlayState(corePlayState, when, new Runnable() {
            @Override
            public void run() {
                synchronized (playStateLock) {
                    DecklightImpl.this.playState = playState;
                    playStateLock.notifyAll();
                }
            }
        });
    }

    @Override
    public void commit(long when) {
        server.commit(when);
    }

    @Override
    public void byebye() {
        server.removePlayStateChangeListener(this);
        server.removeGraphListener(this);
        server.dispose();
    }

    @Override
    public void playStateChanged(
            org.welrano.decklight.play.PlayState newState, long when) {
        // An engine state outside these three leaves state null, and the event is neither recorded
        // nor forwarded.
        PlayState state = null;
        switch (newState) {
        case STOP:
            state = PlayState.STOP;
            break;
        case PLAY:
            state = PlayState.PLAY;
            break;
        case PAUSE:
            state = PlayState.PAUSE;
            break;
        }
        if (state != null) {
            synchronized (playStateLock) {
                this.playState = state;
                playStateLock.notifyAll();
            }
            pitchTech.playStateChanged(state);
        }
    }

    @Override
    public void logMessage(GraphErrorType errorType, Severity severity,
            String message, Object source) {
        // Debug maps to FINE, Info to INFO, Warning to WARNING, Error to SEVERE and Catastroph to
        // ALL; any other severity keeps the INFO default.
        Level level = Level.INFO;
        switch (severity) {
        case Debug:
            level = Level.FINE;
            break;
        case Info:
            level = Level.INFO;
            break;
        case Warning:
            level = Level.WARNING;
            break;
        case Error:
            level = Level.SEVERE;
            break;
        case Catastroph:
            level = Level.ALL;
        }        
        LogMessage.LocationType location = LogMessage.LocationType.DECKLIGHT;
        // Defaults to the DECKLIGHT location with item 0. A bouncelet source reports its
        // caller-chosen id, or -1 if it is not registered, and a port source reports item 0.
        int itemId = 0;
        if (source instanceof BounceletBase) {
            location = LogMessage.LocationType.BOUNCELET;
            itemId = getBounceletId((BounceletBase) source);
        } else if (source instanceof Port) {
            location = LogMessage.LocationType.PORT;
            itemId = 0;
        }
        // The timestamp is the engine time at the moment the message is logged.
        LogMessage logMessage = new LogMessage(level,
                location, itemId, errorType.toString(), message, getTime());
        // The message is queued under the queue's lock, but it is passed to pitchTech outside that
        // lock.
        synchronized (logMessages) {
            logMessages.add(logMessage);
            logMessages.notifyAll();
        }
        pitchTech.logMessage(logMessage);
    }
    
    /**
     * Reverse lookup by equals, linear in the number of registered bouncelets; it returns -1 when
     * the bouncelet is not found.
     */
    private int getBounceletId(BounceletBase b) {
        for (java.util.Map.Entry<Integer, BounceletBase> entry: bouncelets.entrySet()) {
            if (b.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return -1;
    }

    @Override
    public void portValueChanged(int bounceletId, int portNum,
            boolean direction, Object value) {
        // Translates the engine's bouncelet id into the caller's id by matching getId. For
        // example, engine id 17 registered under caller id 3 is forwarded as 3; with no match, the
        // engine id is forwarded unchanged.
        for (java.util.Map.Entry<Integer, BounceletBase> entry: bouncelets.entrySet()) {
            if (entry.getValue().getId() == bounceletId) {
                bounceletId = entry.getKey();
                break;
            }
        }
        pitchTech.portValueChanged(bounceletId, portNum, direction, value); 
    }

}
