/*
 * Announces this plugin instance on a multicast group and keeps a list of other instances that
 * share the same JDBCPlugin.key. The constructor joins the group and sends "JDBCPlugin <key>
 * <host>". Then run, on a daemon thread, reads packets until exit clears mustRun. It answers each
 * foreign announcement with "<key> <host>" and records each new peer host, whether heard from an
 * announcement or a reply. JDBCPlugin.lcounter ends up as one plus the number of distinct peers.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;

public class MListener extends Thread {
     MulticastSocket msocket;
     InetAddress group;
     int p;
     /**
      * A TTL of 1 keeps every packet on the local network segment.
      */
     byte ttl=1;
     String rnds;
     String key, msg;
     int i, ind ;
     /**
      * Holds each distinct peer host string seen so far; a host is added only when indexOf finds
      * it absent.
      */
     Vector v = new Vector(10000);
     boolean mustRun = true;
     
    public MListener(String mip, int port) {
      setDaemon(true);
      try {
		mustRun = true;
		// Restarts the count at 1 for this instance; each newly seen peer adds one.
		JDBCPlugin.lcounter = 1;
        // The system property sqlplugin.interface names the interface to use; unset, the local host's.
        String ifc = System.getProperty("sqlplugin.interface");
        InetAddress add = ifc == null ? InetAddress.getLocalHost() : InetAddress.getByName(ifc);
        p = port;
        msocket = new MulticastSocket(p);
        group = InetAddress.getByName(mip);
        msocket.setInterface(add);
        // This host text tags outgoing packets, so run can recognise its own looped-back packets
        // and skip them.
        rnds = add.toString();
        key = JDBCPlugin.key + " "+ rnds;
        msg = "JDBCPlugin " + JDBCPlugin.key + " " + rnds;
        msocket.joinGroup(group);
        DatagramPacket hi = new DatagramPacket(msg.getBytes(),msg.length(),group,port);
        
        msocket.send(hi,ttl);
        
      }
      catch (Exception ex) {
		System.out.println("SQL Plugin error: "+ex);
      }
    }

    /**
     * receive blocks, so run sees mustRun false only after one more packet arrives or receive
     * throws.
     */
    public void exit() {
      try {
        msocket.leaveGroup(group);
      }
      catch (Exception ex) {JDBCPlugin.setError(ex.toString());}
	  mustRun = false;
    }

     public void run() {
		 while(mustRun) {
			 try {
				 byte[] buf = new byte[1024];
				 DatagramPacket recv = new DatagramPacket(buf,buf.length,group,p);
				 msocket.receive(recv);
				 String text = new String(recv.getData(),0,recv.getLength());

				 // announcement: "JDBCPlugin <key> <host>"
				 if (text.startsWith("JDBCPlugin")==true)
				 {
					 if (text.length() < 32)
						 continue;
					 // "JDBCPlugin " is 11 characters, so characters 11–30 are read as the key and
					 // the host starts after the space at 31. For example, a 45-character message
					 // gives a 20-character key and a 13-character host.
					 String peerKey = text.substring(11, 31);
					 String peerHost = text.substring(32, text.length());
					 if ((rnds.compareTo(peerHost)!=0) && (peerKey.compareTo(JDBCPlugin.key)==0))
					 {
						 // Replying to every matching announcement lets a newly started instance
						 // learn about peers that began earlier.
						 DatagramPacket hi = new DatagramPacket(key.getBytes(),key.length(),group,p);
						 msocket.send(hi,ttl);
						 
						 // Both branches add a host only when it is not yet in v, so each peer
						 // raises lcounter exactly once.
						 if (v.isEmpty())
						 {
							 v.addElement(peerHost);
							 JDBCPlugin.lcounter++;
							 continue;
						 }
						 else
						 {
							 ind = v.indexOf(peerHost);
							 if (ind<0)
							 {
								 v.addElement(peerHost);
								 JDBCPlugin.lcounter++;
							 }
						 }
					 }
				 }
				 // reply: "<key> <host>"
				 else if (text.startsWith(JDBCPlugin.key)==true)
				 {
					 if (text.length() < 21)
						 continue;
					 // A reply is the key, one space, then the host, so the host text starts at
					 // index 21.
					 String peerHost = text.substring(21,text.length());
					 if (rnds.compareTo(peerHost)!=0)
					 {
						if (v.isEmpty())
						{
							 v.addElement(peerHost);
							 JDBCPlugin.lcounter++;
							 continue;
						}
						else
						{
							 ind = v.indexOf(peerHost);
						     if (ind<0)
						     {
							     v.addElement(peerHost);
							     JDBCPlugin.lcounter++;
						     }
						}
					 }
				 }
			 }
			 catch(IOException ex) {
				 // Receive failures are printed and the loop keeps running until mustRun is false.
				 System.out.println("SQL Plugin error: "+ex);
			 }
		 }
     }
}
