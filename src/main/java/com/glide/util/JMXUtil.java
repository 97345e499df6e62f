package com.glide.util;

import java.io.IOException;
import java.rmi.server.ExportException;
import java.util.ArrayList;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Utility class that handles the JMX aspect. A singleton of an MBeanServer will be
 * setup, in which MID and others can register their MBeans and they will then be
 * accessible via some JMX client (e.g. JConsole) or programmatic access if that is required.
 * 
 */
public class JMXUtil implements IJMXConstants {
	//Singleton
	public static final JMXUtil SINGLETON = new JMXUtil();

	//Constants for SNC JMX Connector Server setup...
	private static final String DEFAULT_SNC_DOMAIN_NAME = "Service-Now";
	private static final String DEFAULT_DOMAIN = "DefaultDomain";
	private static final boolean DEFAULT_SEPARATE_SNC_MBEAN_SERVER = false;
	private static final int DEFAULT_SNC_JMX_RMI_PORT = 17902;
	private static final int DEFAULT_SNC_JMX_JMXMP_PORT = 17903;
	private static final String RMI_URL_BASE = "service:jmx:rmi://localhost:";
	private static final String JMXMP_URL_BASE = "service:jmx:jmxmp://localhost:";
	private static final String SNC_NAME_ROOT = "snc"; //Root name of ObjectName fields which are strings
	private static final double FIRST_JAVA_WITH_JMX_SERVER = 1.05; //First Java to incl MBeanServer

	//Connector servers and the MBeanServer
	private JMXConnectorServer fJMXMPConnectorServer;
	private JMXConnectorServer fRMIConnectorServer;
	private MBeanServer fMBeanServer;
	private MBeanServer fDefaultDomainMBeanServer;
	private String fSNCDomainName = DEFAULT_SNC_DOMAIN_NAME;
	private boolean fSeparateSNCMBeanServer = DEFAULT_SEPARATE_SNC_MBEAN_SERVER;
	private int fPortJMXMP = DEFAULT_SNC_JMX_JMXMP_PORT;
	private int fPortRMI = DEFAULT_SNC_JMX_RMI_PORT;
	
	// See if there's perhaps an MBeanServer already in play (such as in a JBoss)... note that
	// if there are multiple MBeanServers (could be if you are running with multiple apps on a
	// an app server instance) then this will pick the first... in a "bad" environment you may
	// got multiple MBeanServers in which lots of MBeans are registered, but anything registered
	// by SNC only picks one server...
	private JMXUtil() {
		ArrayList al = MBeanServerFactory.findMBeanServer(null);
		for (int i = 0; (fDefaultDomainMBeanServer == null) && (i < al.size()); ++i) {
			MBeanServer mbs = (MBeanServer)al.get(i);
			if (JMXUtil.DEFAULT_DOMAIN.equals(mbs.getDefaultDomain()) && (mbs.getMBeanCount().intValue() > 0))
				fDefaultDomainMBeanServer = mbs;
		}
	}

	public static JMXUtil instance() {
		return SINGLETON;
	}

	public boolean init() {
		//If it is set up just return true...
		if (fMBeanServer != null)
			return true;
		
		//Use the existing "DefaultDomain" server unless a separate SNC MBeanServer is requested.
		boolean usingExistingMBS = false;
		if ((!fSeparateSNCMBeanServer) && (fDefaultDomainMBeanServer != null)) {
			Log.info("Using existing MBeanServer...");
			fMBeanServer = fDefaultDomainMBeanServer;
			usingExistingMBS = true;
		}
		else {
			fMBeanServer = MBeanServerFactory.createMBeanServer(fSNCDomainName);
		}
		
		//We create SNC JMX Connector Servers so clients (e.g. JConsole) can access the
		//MIDs MBeans... If there is a preexisting MBean server on a Java that includes
		//an MBeanServer we won't bother creating the RMI connector. If you run the MID
		//remotely you *must* set the hostname using -Djava.rmi.server.hostname=x.
		double javaVer = SystemUtil.getJavaVersion();
		if ((!usingExistingMBS) || !(javaVer >= FIRST_JAVA_WITH_JMX_SERVER)) {
			try {
				JMXServiceURL urlRMI = new JMXServiceURL(RMI_URL_BASE + fPortRMI);
				if (fRMIConnectorServer == null) {
	     			fRMIConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(urlRMI, null, fMBeanServer);
	     			fRMIConnectorServer.start();
				}
				String urlRMIStr = fRMIConnectorServer.getAddress().toString();
				Log.info("JMX RMI URL: " + urlRMIStr);
			}
		    catch (ExportException ee) {
				Log.error("Problem creating JMX RMI connector");
				Log.error(ee.getMessage());
		    }
			catch (Exception e) {
				Log.error("Problem creating JMX RMI connector", e);
			}
		}

		//The JMXMP connector is always set up...
		try {
			JMXServiceURL urlJMXMP = new JMXServiceURL(JMXMP_URL_BASE + fPortJMXMP);
			if (fJMXMPConnectorServer == null) {
				fJMXMPConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(urlJMXMP, null, fMBeanServer);
				fJMXMPConnectorServer.start();
			}
			String urlJMXMPStr = fJMXMPConnectorServer.getAddress().toString();
			Log.info("JMX JMXMP URL: " + urlJMXMPStr);
		}
		catch (Exception e) {
			Log.error("Problem creating JMX JMXMP connector", e);
		}
		
		boolean gotMBS = (fMBeanServer != null);
		if (!gotMBS)
			Log.info("No MBean server available; no JMX MBeans will be exposed...");
		return (gotMBS);
	}

	public void registerMBean(Object bean, String name) {
		if (init()) {
			try {
				//Since MBeanServer is a singleton we don't need a unregisterMBean() call since that
				//will only be called on a shutdown.
		        //Now register...
         		ObjectName beanName = makeObjectName(name);
   				fMBeanServer.registerMBean(bean, beanName);
			}
			catch (MalformedObjectNameException e) {
				Log.error("Problem with MBean registration: " + e.toString());
			}
			catch (InstanceAlreadyExistsException e) {
				Log.warn("Possible problem with MBean registration: " + e.toString());
			}
			catch (MBeanRegistrationException e) {
				Log.error("Problem with MBean registration: " + e.toString());
			}
			catch (NotCompliantMBeanException e) {
				Log.error("Problem with MBean registration: " + e.toString());
			}
		}
	}

	// Builds "domain:snc0=a,snc1=b,..." from a dotted name "a.b..."
	private ObjectName makeObjectName(String name) throws MalformedObjectNameException {
		String names[] = name.split("\\.");
		StringBuffer sb = new StringBuffer();
		sb.append(fSNCDomainName);
		sb.append(":");
     	for (int i = 0; i < names.length; ++i) {
     		if (i > 0)
     			sb.append(",");
     		sb.append(SNC_NAME_ROOT);
     		sb.append(i);
     		sb.append("=");
     		sb.append(names[i]);
     	}
		return new ObjectName(sb.toString());
	}
	
	public void shutdownJMX() {
		try {
			if (fJMXMPConnectorServer != null) {
				fJMXMPConnectorServer.stop();
				Log.info("Shutdown JMX connector thread.");
			}
			if (fRMIConnectorServer != null) {
				fRMIConnectorServer.stop();
				Log.info("Shutdown RMI connector thread.");
			}
		}
		catch (IOException e) {
			Log.error("Could not properly shutdown JMXConnector(s), or it crashed during MID runtime.");
		}
	}

	public JMXConnectorServer getJMXMPConnectorServer() {
		return fJMXMPConnectorServer;
	}

	public JMXConnectorServer getRMIConnectorServer() {
		return fRMIConnectorServer;
	}

	public MBeanServer getMBeanServer() {
		return fMBeanServer;
	}

	public void setMBeanServer(MBeanServer pBeanServer) {
		fMBeanServer = pBeanServer;
	}

	public boolean isSeparateSNCMBeanServer() {
		return fSeparateSNCMBeanServer;
	}

	public void setSeparateSNCMBeanServer(boolean pSeparateSNCMBeanServer) {
		fSeparateSNCMBeanServer = pSeparateSNCMBeanServer;
	}

	public String getSNCDomainName() {
		return fSNCDomainName;
	}

	public void setSNCDomainName(String pDomainName) {
		fSNCDomainName = pDomainName;
	}

	public int getPortJMXMP() {
		return fPortJMXMP;
	}

	public void setPortJMXMP(int pPortJMXMP) {
		fPortJMXMP = pPortJMXMP;
	}

	public int getPortRMI() {
		return fPortRMI;
	}

	public void setPortRMI(int pPortRMI) {
		fPortRMI = pPortRMI;
	}

}
