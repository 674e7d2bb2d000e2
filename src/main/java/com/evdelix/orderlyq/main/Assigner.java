/*
 * Runs one background thread per queue id, keeping two counters: request is the next ticket handed
 * out, and serving advances over time at rate tickets per minute. Instances are kept in a static
 * map by id; getAssigner returns the existing one or creates one. Creating one loads state and
 * starts the thread. Every tenth tick, the thread merges its counters with a Queue built from a
 * file under dataPath and the database row, then writes the result back to the file. Status
 * (PRESALE, OPEN, POSTSALE, HOLD) is derived from the turn-on and turn-off times and from the
 * rate.
 */
package com.evdelix.orderlyq.main;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/* Assigner assigns a number to each call.  This will be used to get a caller's
    place in a queue and be used to calculate a wait time
 */
public class Assigner extends Thread {

    int id;
    String name;
    /**
     * serving is the integer part of servingFloat, which run grows in fractions. setServing resets
     * both.
     */
    int serving;
    float servingFloat;
    /**
     * Tickets served per minute. run adds rate × elapsed ms / 60000 to servingFloat.
     */
    float rate;
    int request;
    int secCounter = 0;
    long startup = (new Date()).getTime();

    /**
     * Modification times, in ms, of the serving, request and rate values last applied. update
     * takes a merged serving or request only if its time is newer.
     */
    long servingMod;
    long requestMod;
    long rateMod;
    public static Logger log = Logger.getLogger("com.orderlyq.Assigner");
    boolean isDebug = true;
    boolean doRead = true;
    boolean running = false;
    /**
     * HOLD is set by update when rate is 0. While it holds, doStatus and the turn-on/off setters
     * leave status unchanged.
     */
    public static final int PRESALE = 1;
    public static final int OPEN = 2;
    public static final int POSTSALE = 3;
    public static final int HOLD = 4;
    int status = PRESALE;
    String secret;
    URL target;
    String fullName;
    /**
     * Prefix for the log and data files. It is empty unless the system property is set, so files
     * then resolve against the working directory.
     */
    String dataPath = System.getProperty("assigner.dataPath", "");
    Date turnOn;
    Date turnOff;
    /**
     * -2 marks a time not yet set. These values change only when a non-null date arrives while
     * status is not HOLD.
     */
    long turnOnLong=-2, turnOffLong = -2;
    public File logFile;
    PrintWriter logfw;
    /**
     * Registry of instances by id, shared across threads. Every access in this class is
     * synchronized on the map.
     */
    private static THashMap<Integer,Assigner> assigners = new THashMap();

    public int getStatus() {
        return status;
    }

    public void setStatus(int newStatus) {
        log("Setting Status to " + newStatus);
        this.status = newStatus;
    }

    /**
     * Tickets handed out but not yet served, never negative. Request 10 and serving 7 gives 3;
     * serving 12 gives 0.
     */
    public int size() {
        if (serving > request) {
            return 0;
        }
        return request - serving;

    }

    /**
     * The new instance registers itself from its constructor while the map lock is held. Lookup
     * and creation therefore happen under one lock, and two callers cannot create two instances
     * for the same id.
     */
    public static Assigner getAssigner(int id){
        Logger catalinaLog = Logger.getLogger("org.apache.catalina");
        boolean retrieved = true;
        Assigner assigner;
        synchronized(assigners){
            assigner = (Assigner)assigners.get(id);
            if(assigner == null){
                assigner = new Assigner(id);
                retrieved = false;
            }
        }
        if(retrieved) catalinaLog.info("Retrieved old exec("+ id + ")");
        return assigner;
    }
    protected Assigner(int id){
        this(true, id);
    }

    /**
     * With doSetup, this loads the starting state and starts the thread. Without it, doRead is
     * turned off, so initialFromFile and update return at once and nothing is read or written.
     */
    protected Assigner(boolean doSetup, int id) {
        System.out.println("Creating new Assigner("+doSetup+","+id+")");
        this.id = id;
        synchronized(assigners){
            assigners.put(id, this);
        }
        if(doSetup){
            setUp();
            start();
        }
        else
            doRead = false;
    }

    /**
     * Returns the current ticket and then increments it. With request 5, the caller gets 5 and the
     * next caller gets 6.
     */
    public synchronized int getRequest() {
        return request++;
    }

    public synchronized void setRequest(int request) {
        this.request = request;
    }

    /**
     * Also resets servingFloat, which drops any fractional progress run had built up.
     */
    public void setServing(int newServing) {
        servingFloat = newServing;
        this.serving = newServing;
    }

    public int getServing() {
        return serving;
    }

    public float getServingFloat(){
        return servingFloat;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    public URL getTarget() {
        return target;

    }

    public void setTarget(URL target) {
        this.target = target;
    }

    public String getFullName(){
        return fullName;
    }

    public void setFullName(String fullName){
        this.fullName = fullName;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * Writes only when isDebug is set. The file is opened for append on first use, and each line
     * starts with the milliseconds since this object was created. Errors are printed to standard
     * output rather than thrown.
     */
    public void log(String s) {
        if (!isDebug) {
            return;
        }
        try {
            if(logFile==null) {
                logFile = new File(dataPath + "Assigner.log");
                logfw = new PrintWriter(new FileWriter(logFile, true));
            }
            logfw.println((new Date().getTime() - startup) + " " + s);
            logfw.flush();
        } catch (Exception ioe) {
            System.out.println(ioe);
        }
    }

    public String getPath() {
        return (new File(".")).getAbsolutePath();
    }

    //Returns a string from filename
    public String fileToString(String filename) {
        // Reads only the first line. It returns null if the file is missing, unreadable or empty.
        String ret = null;
        try {
            FileReader fr;
            LineNumberReader lnr;
            File f = new File(dataPath + filename);
            fr = new FileReader(f);
            lnr = new LineNumberReader(fr);
            ret = lnr.readLine();
            lnr.close();
            fr.close();
        } catch (IOException e) {
        }
        return ret;
    }

    //Stores writeMe into filename
    public void stringToFile(String writeMe, String filename) {
        try {
            File f = new File(dataPath + filename);
            FileWriter fr;
            fr = new FileWriter(f);
            fr.write(writeMe);
            fr.close();
        } catch (IOException e) {
            log.log(Level.WARNING, "Error while writing " + filename, e);
        }
    }

    //Stores a number in filename
    public void intToFile(int writeMe, String filename) {
        stringToFile(writeMe + "", filename);
    }

    //Returns an int from filename
    public int fileToInt(String filename) {
        // Returns -1 when the file yields no line. Non-numeric content throws
        // NumberFormatException.
        String s = fileToString(filename);
        if (s != null) {
            return Integer.parseInt(fileToString(filename));
        } else {
            return -1;
        }
    }

    //Returns the last modified date of a file
    public long getDate(String filename) {
        // lastModified gives 0 when the file does not exist.
        File f = new File(dataPath + filename);
        return f.lastModified();
    }

    void setUp() {
        log("Starting...");
        initialFromFile();
    }

    /**
     * Outside HOLD, status is recomputed from the current time: PRESALE before turnOn, POSTSALE
     * after turnOff, otherwise OPEN. The turnOff test runs last, so it wins if both apply.
     */
    private void doStatus(){
        log.info("In doStatus: " + status);
        Date now = new Date();
        if(status!=HOLD) {
            status = OPEN;
            log.info("Now: "+now.getTime());
            if(turnOn!=null) log.info("Turn On: "+turnOn.getTime());
            if(turnOff!=null) log.info("Turn Off: "+turnOff.getTime());
            if(turnOn!=null && now.getTime()<turnOn.getTime())
                status = PRESALE;
            if(turnOff!=null && now.getTime()>turnOff.getTime())
                status = POSTSALE;
        }
    }

    /**
     * Copies the queue's values and modification times, then applies the turn-on and turn-off
     * times and derives the status. The queue's three modification dates must be non-null.
     */
    void fromQueue(Queue q) {
        log.info("From Queue");
        name = q.getName();
        setRequest(q.getRequest());
        setServing(q.getServing());
        setRate(q.getRate());
        setTarget(q.getTarget());
        setSecret(q.getSecret());
        servingMod = q.getModServing().getTime();
        requestMod = q.getModRequest().getTime();
        rateMod = q.getModRate().getTime();
        setTurnOn(q.getTurnOn());
        setTurnOff(q.getTurnOff());
        doStatus();
    }

    /**
     * Merges the file copy at dataPath + id + ".txt" with the database row. A failed database read
     * is logged, and the merge is then given null.
     */
    void initialFromFile() {
        log.info("initialFromFile: " + doRead);
        if (!doRead) {
            return;
        }
        Queue dbq = null;
        log.info("In Queue - Initial From File " + id);
        try {
            dbq = Queue.getByID(id);
        } catch (Exception e) {
            log.log(Level.WARNING, "Error while getting queue", e);
        }

        Queue fileq = new Queue(dataPath + id + ".txt");
        Queue merged = fileq.merge(dbq);
        log.info("Checking File and Database");

        fromQueue(merged);
        log("Request is " + request);
        log("Serving is " + serving);
        log("Rate is " + rate);
        log.info("Secret is " + (secret != null ? "set" : "null"));
        log.info("Target is " + target);
    }

    /**
     * Each pass merges the file and database again. Serving and request are taken only if their
     * stored modification time is newer than the last one applied, so counts advanced here by run
     * are not replaced by older stored values. Rate, secret, target and turn times are taken
     * whenever the merge is valid. The current state is then written to the file, and the file's
     * modification time becomes the new baseline for all three fields. The next pass therefore
     * takes only changes made after this write.
     */
    public void update() {

        if (!doRead) {
            return;
        }
        Queue dbq = null;
        try {
            dbq = Queue.getByID(id);
        } catch (Exception e) {
            log.log(Level.WARNING, "Error while getting queue " + id, e);

        }
        Queue fileq = new Queue(dataPath + id + ".txt");
        Queue merged = fileq.merge(dbq);
        log.info(merged.toString());
        Queue writeq = new Queue();
        writeq.setID(id);
        writeq.setName(name);
        writeq.setServing(serving);
        writeq.setRequest(request);
        log("Serving last modified at " + servingMod);
        if (dbq != null) {
            log("Database serving last modified at " + dbq.getModServing().getTime());
        }

        log("Rate last modified at " + rateMod);
        if (dbq != null) {
            log("Database rate last modified at " + dbq.getModRate().getTime());
        }

        if (merged.isValid()) {

            if (merged.getModServing().getTime() > servingMod) {
                setServing(merged.getServing());
                servingMod = merged.getModServing().getTime();
                writeq.setServing(serving);
            }
            if (merged.getModRequest().getTime() > requestMod) {
                setRequest(merged.getRequest());
                requestMod = merged.getModRequest().getTime();
                writeq.setRequest(request);
            }
            setRate(merged.getRate());
            // A rate of 0 sets HOLD and any other rate sets OPEN. The turn-on and turn-off setters
            // below may then change OPEN to PRESALE or POSTSALE.
            if (getRate() == 0) {
                setStatus(HOLD);
            } else {
                setStatus(OPEN);
            }
            rateMod = merged.getModRate().getTime();
            setSecret(merged.getSecret());
            setTarget(merged.getTarget());
            setTurnOn(merged.getTurnOn());
            setTurnOff(merged.getTurnOff());
        }
        writeq.setTurnOn(turnOn);
        writeq.setTurnOff(turnOff);
        writeq.setRate(rate);
        writeq.setTarget(target);
        writeq.setSecret(secret);

        writeq.toFile(dataPath + id + ".txt");
        File f = new File(dataPath + id + ".txt");
        requestMod = f.lastModified();
        servingMod = requestMod;
        rateMod = requestMod;
    }

    /**
     * Returns false when interrupted, after restoring the thread's interrupt flag, so that run can
     * end its loop.
     */
    public boolean safeSleep(int time) {
        try {
            sleep(time);
            return true;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
    public void setRunning(boolean b){
        running = b;
    }
    /**
     * Each one-second tick adds rate × elapsed ms / 60000 to servingFloat. For example, rate 6
     * over 1000 ms adds 0.1, so serving rises by one about every ten seconds. Serving advances
     * only while it is below request + rate.
     */
    public void run() {
        try{
            running = true;
            long lastTime = System.currentTimeMillis();
            while (true) {
                if (!safeSleep(1000)) {
                    break;
                }
                long now = System.currentTimeMillis();
                secCounter++;
                // secCounter cycles from 0 to 59, and update runs whenever it is a multiple of 10.
                // The first tick sets it to 1, so the first update comes on the tenth tick.
                if (secCounter == 60) {
                    secCounter = 0;
                }
                if (serving < request + rate) {
                    servingFloat = servingFloat + rate * (now - lastTime) / 60000f;
                    serving = (int) servingFloat;
                }
                lastTime = now;

                if (secCounter % 10 == 0) {
                    //Check if we need to update
                    log("Serving is " + serving + ", Request is " + request + ", Rate is " + rate);
                    update();
                }
                // setRunning(false) is checked after the tick's work, so the loop ends within
                // about one second.
                if (!running) {
                    break;
                }

            }
        }catch(Exception e){
            log.log(Level.SEVERE, "Uncaught Exception in queue", e);
        }finally{
            // running is cleared however the loop ends, including on an exception.
            running = false;
        }
    }

    /**
     * Creates, sets up and starts the assigner for id 1, then prints its starting counts. Its
     * thread keeps running afterwards.
     */
    public static void main(String args[]) {
        Assigner assigner = new Assigner(1);

        System.out.println("Request: " + assigner.request);
        System.out.println("Serving: " + assigner.getServing());
        System.out.println("Rate: " + assigner.getRate());

    }

    public Date getTurnOff() {
        return turnOff;
    }

    public long getTurnOffLong() {
        return turnOffLong;
    }

    public Date getTurnOn() {
        return turnOn;
    }

    public long getTurnOnLong() {
        return turnOnLong;
    }

    /**
     * Always stores the date. turnOffLong is updated only for a non-null date while status is not
     * HOLD, and a date already past sets POSTSALE at once.
     */
    public void setTurnOff(Date date) {
        this.turnOff = date;
        if(date!=null && getStatus()!=HOLD){
            turnOffLong = date.getTime();
            if(turnOffLong < System.currentTimeMillis()){
                setStatus(POSTSALE);
            }
        }
    }

    public boolean isRunning(){
        return running;
    }
    public void setTurnOffLong(long l) {
        turnOffLong = l;
    }

    /**
     * Always stores the date. turnOnLong is updated only for a non-null date while status is not
     * HOLD, and a date still in the future sets PRESALE.
     */
    public void setTurnOn(Date date) {
        this.turnOn = date;
        if(date!=null && getStatus()!=HOLD){
            turnOnLong = date.getTime();
            if(turnOnLong > System.currentTimeMillis()){
                setStatus(PRESALE);
            }
        }
    }

    public void setTurnOnLong(long l) {
        turnOnLong = l;
    }
}
