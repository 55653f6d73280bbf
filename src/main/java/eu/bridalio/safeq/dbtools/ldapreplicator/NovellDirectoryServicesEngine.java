package eu.bridalio.safeq.dbtools.ldapreplicator;

import com.bridalio.replicator.ReplicationType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Differential replication here filters on modifyTimeStamp instead of a change counter.
 */
public class NovellDirectoryServicesEngine extends LdapEngine
{
	public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    private static final long OLDEST_TIMESTAMP = 19700101000000L; 
    
    public NovellDirectoryServicesEngine(ReplicationType type){
    	super(type);
    }

    /**
     * Reads the current GMT time as yyyyMMddHHmmss digits parsed into a long, so later times give
     * larger values.
     */
    @Override
    protected long getHighestCommittedUSN()
    {
    	DateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    	Date currentTime = new Date();
    	String formattedDate = dateFormat.format(currentTime);
    	long usn = Long.parseLong(formattedDate);
    	return usn;
    }

    @Override
    protected String addDifferentialFilter(String filter, long usn)
    {
        // Left-pad the timestamp with zeros to the length of the timestamp format
        String previousTimeStamp = Long.toString(Math.max(usn, OLDEST_TIMESTAMP));
        while (previousTimeStamp.length() < TIMESTAMP_FORMAT.length())
        {
            previousTimeStamp = "0" + previousTimeStamp;
        }

        return "(&" + filter + "(modifyTimeStamp>=" + previousTimeStamp + "Z))";
    }

}
