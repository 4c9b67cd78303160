/*
 * Keeps one external send helper per caller id and passes objects to it over a Unix domain socket.
 * createProcess looks up the device in the database, launches wsendman.sh with arguments built
 * from that row and DeviceConfig, then connects to a socket file under the work dir. sendObject
 * writes a CMD…ENDCMD block of lines and maps the single "RESULT: " reply to a ResultCode.
 * deleteProcess sends EXIT, closes the socket, waits for the child to exit and removes the socket
 * file. A device with no database row still counts as started, but every send to it returns
 * SEND_NODEVICE.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.Taskd;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.SystemConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.AFUNIXSocketException;

public class SendMan {

	/**
	 * Exit codes group the outcomes: the three OK variants share 0, SEND_ERROR and SEND_SOCKET
	 * share 1, and SEND_FAILED and SEND_NODEVICE share -1, so a caller comparing only exit codes
	 * cannot tell the members of a group apart.
	 */
	public enum ResultCode {
		SEND_OK(0),
		SEND_OK_APPLY(0),
		SEND_OK_SOPLIST(0),
		SEND_ERROR(1),
		SEND_FAILED(-1),
		SEND_NODEVICE(-1),
		SEND_SOCKET(1)
		;
		
		int m_exitCode;
		
		private ResultCode(int exitCode) {
			m_exitCode = exitCode;
		}
		
		public int getExitCode() {
			return m_exitCode;
		}
		
		/**
		 * True only for the three SEND_OK variants, since they are the only members with exit code
		 * 0.
		 */
		public boolean isGood() {
			return (m_exitCode == 0);
		}
		
	}
	
	/**
	 * The message stays null unless the reply carried text after a "#" following FAILED or ERROR.
	 */
	public class SendResult {
		
		ResultCode m_code;
		String m_message;
		
		SendResult(ResultCode code) {
			m_code = code;
			m_message = null;
		}
		
		SendResult(ResultCode code, String message) {
			m_code = code;
			m_message = message;
			
		}
		
		public ResultCode getCode() {
			return m_code;
		}
		
		public String getMessage() {
			return m_message;
		}
		
		public boolean isGood() {
			return m_code.isGood();
		}
	}
	
	
	/**
	 * Holds only processes whose start() succeeded, keyed by the id passed to createProcess.
	 */
	Map<String, SendProcess> m_processes;
	
	String m_workDir;
	/**
	 * Increments on every attempt that passes the duplicate check, failed starts included, so
	 * socket files get names like socket_0, socket_1 and none is reused by this instance.
	 */
	int m_counter;
	
	public SendMan(String workDir) {
		m_workDir = workDir;
		m_processes = new Hashtable<String, SendProcess>();
		m_counter = 0;
	}
	
	/**
	 * An unknown id gives SEND_ERROR with no message, the same code a helper's ERROR reply
	 * produces.
	 */
	public SendResult sendObject(String id, String object, String pbr, String jobId) {
		SendProcess proc = m_processes.get(id);
		if (proc == null) {
			Helper.DEBUG("SendMan::sendObject(" + id + ") SendProcess is null");
			return new SendResult(ResultCode.SEND_ERROR);
		}
		return proc.sendObject(object, pbr, jobId);
	}
	
	public boolean createProcess(String id, String device) {
		IMEnv.debugLog("SendMan::createProcess(" + id + ")");
		
		// A duplicate id is rejected before any child process or socket file is created.
		if (m_processes.containsKey(id)) {
			IMEnv.debugLog("SendMan::createProcess(" + id + ")  Process with this ID already exists");
			return false;
		}
		
		File f = new File(m_workDir);
		// The socket path handed to the child lies under this directory, so it must exist before
		// launch.
		if (!f.exists()) f.mkdirs();
		String socketFilename = m_workDir + "/socket_" + (m_counter++);


		SendProcess proc = new SendProcess(device, socketFilename);
		// A failed start leaves the table unchanged, though the counter has already advanced.
		if (!proc.start()) {
			IMEnv.debugLog("SendMan::createProcess(" + id + ") starting SendProcess failed (" + socketFilename + ")");
			return false;
		}

		IMEnv.debugLog("SendMan::createProcess(" + id + ") SendProcess started successfully (" + socketFilename + ")");
		m_processes.put(id, proc);

		return true;
	}

	/**
	 * An unknown id is a no-op; the entry is removed before stopping, so lookups during shutdown
	 * already miss it.
	 */
	public void deleteProcess(String id) {
		SendProcess proc = m_processes.remove(id);
		if (proc == null) {
			return;
		}
		proc.stop();
	}
	
	public class SendProcess {

		String m_device;
		String m_socketPath;

		Process m_process;
		InputStream m_procOut;
		InputStream m_procErr;

		AFUNIXSocket m_socket;
		InputStream m_sockIn;
		OutputStream m_sockOut;

		/**
		 * Set when the target table has no row for the device; then no child is launched,
		 * connectUnix and stopSendman return at once, and every send gives SEND_NODEVICE.
		 */
		boolean m_noDeviceFound;
		
		SendProcess(String device, String socketPath) {
			m_device = device;
			m_socketPath = socketPath;

			m_process = null;
			m_procOut = null;
			m_procErr = null;
			
			m_socket = null;
			m_sockIn = null;
			m_sockOut = null;

			m_noDeviceFound = false;
		}


		/**
		 * Returns true without launching anything when the device row is missing, and false on an
		 * SQL error or if exec throws.
		 */
		boolean startSendman() {
			
			String host = null;
			int port = 0;
			String ae = null;
			String protocol = null;
			String type = null;

			// The table name comes from the TARGETTBL environment setting; only the device id is
			// bound as a parameter.
			try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST,PORT,AE,PROTOCOL,TYPE from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?")) {
				stmt.setString(1, m_device);
				ResultSet rs = stmt.executeQuery();
				if (!rs.next()) {
					rs.close();
					m_noDeviceFound = true;
					return true;
				}
				host = rs.getString("HOST");
				port = rs.getInt("PORT");
				ae = rs.getString("AE");
				protocol = rs.getString("PROTOCOL");
				type = rs.getString("TYPE");
				rs.close();
			}
			catch (SQLException e) {
				return false;
			}
			
			
			SystemConfig config = new SystemConfig();
			DeviceConfig dev = new DeviceConfig(m_device);

			Vector<String> toExec = new Vector<String>();
			toExec.add(IMEnvBase.getEnv("DICOM_HOME") + "/bin/wsendman.sh");
			toExec.add("-aet");
			toExec.add(config.getAETitle());
			toExec.add("--call");
			toExec.add(ae);

			// Task info is passed only for target types C and P.
			if ("C".equals(type) || "P".equals(type)) {
				toExec.add("--pass-taskinfo");
			}

			// Protocol S switches on TLS, using key and certificate paths taken from the
			// environment.
			if ("S".equals(protocol)) {
				toExec.add("+tls");
				toExec.add(IMEnvBase.getEnv("SSL_SITE_KEY"));
				toExec.add(IMEnvBase.getEnv("SSL_SITE_CERT"));
				toExec.add("-ic");
				toExec.add("+pd");
			}

			toExec.add("+E");
			toExec.add(IMEnvBase.getEnv("DICOM_HOME") + "/bin/invalidpc.sh");

			String hard_edit = dev.getHardEdit();

			// Hard edit "NO" adds +an, "YES" adds +aa, and any other value, null included, adds
			// neither.
			if ("NO".equals(hard_edit)) {
				toExec.add("+an");
			}
			else if ("YES".equals(hard_edit)) {
				toExec.add("+aa");
			}
			if (dev.getRemovePrivateTags() == DeviceConfig.DcBool.TRUE) toExec.add("+pr");

			int connectionTimeout = dev.getConnectionTimeout();
			int sendTimeout = dev.getSendTimeout();
			int receiveTimeout = dev.getReceiveTimeout();

			// Each timeout option is added only when positive; zero or a negative value omits it.
			if (connectionTimeout > 0) {
				toExec.add("-ct");
				toExec.add("" + connectionTimeout);
			}
			if (sendTimeout > 0) {
				toExec.add("-st");
				toExec.add("" + sendTimeout);
			}
			if (receiveTimeout > 0) {
				toExec.add("-rt");
				toExec.add("" + receiveTimeout);
			}

			String deviceSopFile = IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + m_device + ".lst";
			String defaultSopFile = IMEnvBase.getEnv("DICOM_VAR") + "/storageSOPClasses.lst";
		    // The device's own SOP class list wins over the shared one; if neither file exists, no
		    // --sopclass-file option is passed.
		    if (new File(deviceSopFile).exists()) {
		    	toExec.add("--sopclass-file");
		        toExec.add(deviceSopFile);
			}
		    else if (new File(defaultSopFile).exists()) {
		    	toExec.add("--sopclass-file");
		        toExec.add(defaultSopFile);
			}

		    String storescuFlags = dev.getStorescuFlags();
			if ((storescuFlags != null) && !"".equals(storescuFlags)) {
				// Extra flags are split by IMScript.parseCommandLine and placed before the
				// positional arguments.
				toExec.addAll(IMScript.parseCommandLine(storescuFlags));
			}

			// Host, port and socket path must come last, in this order.
			toExec.add(host);
			toExec.add("" + port);
			toExec.add(m_socketPath);

			try {
				String[] execArray = toExec.toArray(new String[0]);
				m_process = Runtime.getRuntime().exec(execArray);
			}
			catch (IOException e) {
				return false;
			}

			m_procOut = m_process.getInputStream();
			m_procErr = m_process.getErrorStream();

			devNull();

			return true;
		}

		/**
		 * Skips only the bytes available() reports at this moment and never blocks, so output
		 * produced later is not drained by this call; read errors are ignored.
		 */
		void devNull() {
			try {
				int x = m_procOut.available();
				if (x > 0) m_procOut.skip(x);
			}
			catch (IOException e) {
				// ignore for now
			}

			try {
				int x = m_procErr.available();
				if (x > 0) m_procErr.skip(x);
			}
			catch (IOException e) {
				// ignore for now
			}
		}

		/**
		 * Runs after closeUnix in stop(), so the child has already received EXIT; waitFor blocks
		 * until the child exits, and only then are its streams closed, the process destroyed and
		 * the socket file deleted.
		 */
		void stopSendman() {

			if (m_noDeviceFound) return;

			devNull();

			try {
				m_process.waitFor();
			}
			catch (InterruptedException e) {
				// ignore for now
			}

			try {
				m_procOut.close();
			}
			catch (IOException e) {}

			try {
				m_procErr.close();
			}
			catch (IOException e) {}

			m_process.destroy();

			File s = new File(m_socketPath);
			if (s.exists()) {
				s.delete();
			}
		}

		/**
		 * Tries up to 50 connections, sleeping 100*(1+i/10) ms after each failure: 100 ms for
		 * attempts 0–9 up to 500 ms for 40–49, about 15 s in all before giving up.
		 */
		boolean connectUnix() {
			
			if (m_noDeviceFound) return true;

			File s = new File(m_socketPath);

			for (int i = 0; i < 50; ++i) {
				try {
					m_socket = AFUNIXSocket.newInstance();
					AFUNIXSocketAddress addr = new AFUNIXSocketAddress(s);
					m_socket.connect(addr);
					break;
				}
				catch (AFUNIXSocketException e) {
					IMEnv.debugLog("SendMan::connectUnix(" + m_socketPath + ") can't connect[" + i + "]: " + e.toString());
				} 
				catch (IOException e) {
					IMEnv.debugLog("SendMan::connectUnix(" + m_socketPath + ") can't connect[" + i + "]: " + e.toString());
				}
				// clean up after unsuccessful attempt
				try {
					if (m_socket != null) {
						IMEnv.debugLog("SendMan::connectUnix(" + m_socketPath + ") closing after failed attempt[" + i + "]");
						m_socket.close();
						m_socket = null;
					}
					else IMEnv.debugLog("SendMan::connectUnix(" + m_socketPath + ") m_socket is null");
				}
				catch (IOException e) {
					IMEnv.debugLog("SendMan::connectUnix(" + m_socketPath + ") error when closing after failed attempt[" + i + "]: " + e.toString());
				}
				// wait longer after every ten failed attempts
				try { Thread.sleep(100*(1+(i/10))); } catch (InterruptedException e) {}
			}

			// If all attempts failed, m_socket is null and getInputStream throws; the Throwable
			// catch then closes what is open, kills the child and removes the socket file.
			try {
				m_sockIn = m_socket.getInputStream();
				m_sockOut = m_socket.getOutputStream();
			}
			catch (Throwable e) {
				Helper.ERRORLOG("SendMan", "Can't connect to sendman via unix port: " + m_socketPath);
				closeUnix();
				m_process.destroy();
				if (s.exists()) {
					s.delete();
				}
				return false;
			}

			try {
				// A keep-alive failure is only logged; the connection is still used.
				m_socket.setKeepAlive(true);
			} catch (SocketException e) {
				Helper.ERRORLOG("SendMan","Setting keep alive for " + m_socketPath + " throwed exception " + e.toString());
			}

			Helper.DEBUG("SendMan","Connected to " + m_socketPath);
			
			return true;
		}

		/**
		 * Encodes with the platform default charset; the flush after each newline lets the child
		 * act on every line at once.
		 */
		void sendLine(String line) throws IOException {
			m_sockOut.write(line.getBytes());
			m_sockOut.write('\n');
			m_sockOut.flush();
		}

		String readLine() throws IOException {
			// The response is one line: it is read up to its newline, however long it is and in
			// however many parts it arrives.
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = m_sockIn.read()) != -1 && c != '\n') line.write(c);
			// Returns null only when the stream ends before any byte arrives; a final line without
			// a newline is still returned.
			if (c == -1 && line.size() == 0) return null;
			return line.toString();
		}

		/**
		 * EXIT is written before the output stream closes. Each field is nulled even if close
		 * throws, so a second call does nothing.
		 */
		void closeUnix() {
			if (m_sockOut != null) {
				try {
					sendLine("EXIT");
					m_sockOut.close();
				}
				catch (IOException e) {
					// ignore for now
				}
				m_sockOut = null;
			}
			if (m_sockIn != null) {
				try {
					m_sockIn.close();
				}
				catch (IOException e) {
					// ignore for now
				}
				m_sockIn = null;
			}
			if (m_socket != null) {
				try {
					IMEnv.debugLog("SendMan::closeUnix(" + m_socketPath + ") closing socket");
					m_socket.close();
				} catch (IOException e) {
					IMEnv.debugLog("SendMan::closeUnix(" + m_socketPath + ") closing socket throwed exception: " + e.toString());
				}
				m_socket = null;
			}
		}

		/**
		 * connectUnix runs only if startSendman returned true.
		 */
		boolean start() {
			return (startSendman() && connectUnix());
		}

		void stop() {
			closeUnix();
			stopSendman();
		}


		// Sends the object to the sendman process and maps its response to a SendResult
		SendResult sendObject(String object, String pbr, String jobId) {
			
			Helper.DEBUG("SendProject::sendObject(" + object + ", " + pbr + ", " + jobId + ")");

			if (m_noDeviceFound) {
				return new SendResult(ResultCode.SEND_NODEVICE);
			}

			if (object == null) {
				return new SendResult(ResultCode.SEND_FAILED);
			}
			if (m_socket == null) {
				return new SendResult(ResultCode.SEND_SOCKET);
			}

			try {
				// Request framing is CMD, then JOBID, JOBINFO and JOBPRIORITY when a job id is
				// given, then OBJECT, PBR if present, and ENDCMD. JOBINFO is skipped when empty
				// and JOBPRIORITY when it is "0".
				sendLine("CMD");
				if (jobId != null) {
					String jobInfo = Taskd.getJobInfo(jobId);
					String priority = Taskd.getRelPriority(jobId);
					sendLine("JOBID: " + jobId);
					if (!"".equals(jobInfo)) sendLine("JOBINFO: " + jobInfo);
					if (!"0".equals(priority)) sendLine("JOBPRIORITY: " + priority);
				}
				sendLine("OBJECT: " + object);
				if (pbr != null) sendLine("PBR: " + pbr);
				sendLine("ENDCMD");
			}
			catch (IOException e) {
				Helper.ERRORLOG("SendProject::sendObject", "(" + object + "; " + jobId + ") IOException in send : " + Helper.throwable2String(e));
				return new SendResult(ResultCode.SEND_SOCKET);
			}

			String line;
			try {
				line = readLine();
				// A missing reply, or one without the "RESULT: " prefix, is treated as a socket
				// problem rather than a send failure.
				if ((line == null) || !line.startsWith("RESULT: ")) {
					return new SendResult(ResultCode.SEND_SOCKET);
				}
			}
			catch (IOException e) {
				Helper.ERRORLOG("SendProject::sendObject", "(" + object + "; " + jobId + ") IOExcpetion in readLine : " + Helper.throwable2String(e));
				return new SendResult(ResultCode.SEND_SOCKET);
			}


			Helper.DEBUG("SendProject::sendObject(" + object + "; " + jobId + ") RESPONSE: " + line);
			
			// For example, "RESULT: FAILED#no route " becomes "FAILED#no route".
			line = line.substring("RESULT: ".length()).trim();
			
			if (line == null) {
				return new SendResult(ResultCode.SEND_ERROR);
			}
			if ("OK".equals(line)) {
				return new SendResult(ResultCode.SEND_OK);
			}
			if ("OK-APPLY".equals(line)) {
				return new SendResult(ResultCode.SEND_OK_APPLY);
			}
			if ("OK-SOPLIST".equals(line)) {
				return new SendResult(ResultCode.SEND_OK_SOPLIST);
			}
			// "FAILED#no route" gives the message "no route"; a bare "FAILED" throws at charAt(6),
			// which is swallowed, and "FAILEDX" yields no message either.
			if (line.startsWith("FAILED")) {
				String msg = null;
				try {
					if (line.charAt(6) == '#') {
						msg = line.substring(7);
					}
				}
				catch(Throwable e) {}
				return new SendResult(ResultCode.SEND_FAILED, msg);
			}
			if (line.startsWith("ERROR")) {
				String msg = null;
				try {
					// Same parsing as FAILED but one position earlier: "ERROR#busy" gives "busy".
					if (line.charAt(5) == '#') {
						msg = line.substring(6);
					}
				}
				catch (Throwable e) {}
				return new SendResult(ResultCode.SEND_ERROR, msg);
			}
			// Any other reply text maps to SEND_ERROR with no message.
			return new SendResult(ResultCode.SEND_ERROR);
		}
	}
}
