/*
 * Persists launcher state as single JSON objects in files and uses that state to check and start
 * installed apps. The save methods build JSONObjects from web app info, profiles and credentials,
 * and all write through saveJsonObject. The load methods read through loadJsonObject and return
 * null when a file is missing or unparsable or lacks a field. isInstalled and isUpdate compare an
 * info file with the app file beside it by length and calcHash. start picks a launch method by
 * file extension, reading an info file and a credentials file for .json targets.
 */
package de.mibetix.launcher.utils;

import de.mibetix.launcher.client.api.Customer;
import de.mibetix.launcher.client.api.Profile;
import de.mibetix.launcher.client.api.WebappInfo;
import de.mibetix.launcher.client.api.WebappInstanceToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import net.cli.CliUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; the public constructor creates no state.
 */
public class LocalStore {

	public LocalStore() {
	}

	/**
	 * Writes every info field, with the parameters as a JSON array in list order so loadInfo
	 * rebuilds the same list; a JSONException while building is rethrown wrapped in an IOException
	 * so callers handle one exception type.
	 */
	public static void saveWebappInfo(File file, WebappInfo info) throws IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("version", info.getVersion());
			json.put("name", info.getName());
			json.put("length", info.getLength());
			json.put("hash", info.getHash());
			JSONArray array = new JSONArray();
			for (String parameter : info.getParameters()) {
				array.put(parameter);
			}
			json.put("parameters", array);
		} catch (JSONException jsonex) {
			throw new IOException(jsonex);
		}
		saveJsonObject(file, json);
	}

	/**
	 * Reverse of saveWebappInfo. Every key is required, so a missing or mistyped field makes its
	 * getter throw, the trace is printed and null comes back, the same result as a missing file.
	 * Parameters are appended to the list the new WebappInfo already holds.
	 */
	public static WebappInfo loadInfo(File file) throws IOException {
		JSONObject json = loadJsonObject(file);
		if (json != null) {
			try {
				WebappInfo info = new WebappInfo();
				info.setVersion(json.getInt("version"));
				info.setName(json.getString("name"));
				info.setLength(json.getLong("length"));
				info.setHash(json.getString("hash"));
				JSONArray array = json.getJSONArray("parameters");
				for (int i = 0; i < array.length(); i++) {
					info.getParameters().add(array.getString(i));
				}
				return info;
			} catch (JSONException jsonex) {
				jsonex.printStackTrace();
			}
		}
		return null;

	}

	/**
	 * Each customer becomes an object with its email and a tokens array, and each token-map entry
	 * becomes an object holding its key under "token" beside the six instance fields; customer map
	 * keys are not stored because loadProfile rebuilds them from the email.
	 */
	public static void saveProfile(File file, Profile profile) throws IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("profile", profile.getProfile());
			JSONArray array = new JSONArray();
			for (Customer customer : profile.getCustomers().values()) {
				JSONObject c = new JSONObject();
				c.put("email", customer.getEmail());
				JSONArray t = new JSONArray();
				for (String token : customer.getTokens().keySet()) {
					WebappInstanceToken instance = customer.getTokens().get(token);
					JSONObject to = new JSONObject();
					to.put("token", token);
					to.put("customer-cd", instance.getCustomerCd());
					to.put("webapp-nm", instance.getWebappNm());
					to.put("webapp-instance-nm", instance.getWebappInstanceNm());
					to.put("webapp-client-nm", instance.getWebappClientNm());
					to.put("webapp-instance-desc", instance.getWebappInstanceDesc());
					to.put("webapp-client-desc", instance.getWebappClientDesc());
					t.put(to);
				}
				c.put("tokens", t);
				array.put(c);
			}
			json.put("customers", array);
		} catch (JSONException jsonex) {
			throw new IOException(jsonex);
		}

		saveJsonObject(file, json);
	}

	/**
	 * "profile" may be absent or JSON null and is then left unset, but customers, emails, tokens
	 * and all six token fields are required; one missing field discards the whole profile and
	 * returns null.
	 */
	public static Profile loadProfile(File file) {
		JSONObject json = loadJsonObject(file);
		if (json != null) {
			try {
				Profile profile = new Profile();
				if (!json.isNull("profile")) {
					profile.setProfile(json.getString("profile"));
				}
				JSONArray array = json.getJSONArray("customers");
				for (int i = 0; i < array.length(); i++) {
					JSONObject c = array.getJSONObject(i);
					Customer customer = new Customer(c.getString("email"));
					JSONArray t = c.getJSONArray("tokens");
					for (int j = 0; j < t.length(); j++) {
						JSONObject to = t.getJSONObject(j);
						WebappInstanceToken instance = new WebappInstanceToken(//
								to.getString("customer-cd"), to.getString("webapp-nm"), //
								to.getString("webapp-instance-nm"), to.getString("webapp-client-nm"), //
								to.getString("webapp-instance-desc"), to.getString("webapp-client-desc")//
								);
						// A token string repeated within one customer keeps only the last
						// instance.
						customer.getTokens().put(to.getString("token"), instance);
					}
					// Customers are keyed by email, so two entries with the same email leave only
					// the later one.
					profile.getCustomers().put(c.getString("email"), customer);
				}

				return profile;
			} catch (JSONException jsonex) {
				jsonex.printStackTrace();
			}
		}
		return null;
	}

	public static void saveCredentials(File file, Credentials credentials) throws IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("username", credentials.getUsername());
			json.put("password", credentials.getPassword());
		} catch (JSONException jsonex) {
			throw new IOException(jsonex);
		}
		saveJsonObject(file, json);
	}

	/**
	 * Returns null when the file is missing or unreadable or either field is absent.
	 */
	public static Credentials loadCredentials(File file) throws IOException {
		JSONObject json = loadJsonObject(file);
		if (json != null) {
			try {
				return new Credentials(json.getString("username"), json.getString("password"));
			} catch (JSONException jsonex) {
				jsonex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Replaces the file's content with the compact JSON text, using FileWriter's default charset.
	 * Closing pw also closes fw, so the second close and its ignored IOException only matter when
	 * pw was never created.
	 */
	private static void saveJsonObject(File file, JSONObject json) throws IOException {
		FileWriter fw = null;
		PrintWriter pw = null;
		try {
			fw = new FileWriter(file);
			pw = new PrintWriter(fw);
			pw.print(json.toString());
			pw.flush();
		} catch (JSONException jsonex) {
			throw new IOException(jsonex);
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ioex2) {

				}
			}
		}
	}

	/**
	 * Reads the whole file into memory and decodes it with the platform default charset, matching
	 * the FileWriter in saveJsonObject. A missing or unreadable file and text that is not a JSON
	 * object both yield null; only the parse failure prints a trace.
	 */
	private static JSONObject loadJsonObject(File file) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Files.copy(file.toPath(), baos);
			return new JSONObject(new String(baos.toByteArray()));
		} catch (IOException ioex) {
			// file missing or unreadable
		} catch (JSONException jsonex) {
			jsonex.printStackTrace();
		}
		return null;
	}

	/**
	 * Reports an update only when the installed app is intact and its stored info differs from
	 * externalInfo. Example: stored version 3, app length and hash matching the stored values,
	 * externalInfo version 4 gives true; a missing app, another length or a changed hash gives
	 * false whatever externalInfo says.
	 */
	public static boolean isUpdate(File file, WebappInfo externalInfo) {
		if (externalInfo != null && file != null) {
			WebappInfo info = null;
			try {
				info = loadInfo(file);
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
			if (info != null) {
				// The app is looked up by the stored name in the directory that holds the info
				// file.
				File app = new File(file.getParentFile().getAbsolutePath() + "/" + info.getName());
				// Comparing lengths first skips hashing when the sizes already differ.
				if (app.exists() && info.getLength() == app.length()) {
					try {
						if (!info.getHash().equals(calcHash(app))) {
							return false;
						} else if (info.getVersion() != externalInfo.getVersion()//
								|| info.getLength() != externalInfo.getLength()//
								|| !info.getHash().equals(externalInfo.getHash())//
								) {
							return true;
						}
					} catch (NoSuchAlgorithmException nsaex) {
						// A hashing failure falls through to the final false.
						nsaex.printStackTrace();
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only if the info file loads, the app it names exists beside it, and both its length and
	 * calcHash match the stored values; these are the same checks isUpdate makes before comparing
	 * with the external info.
	 */
	public static boolean isInstalled(File file) {
		if (file != null) {
			WebappInfo info = null;
			try {
				info = loadInfo(file);
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
			if (info != null) {
				File app = new File(file.getParentFile().getAbsolutePath() + "/" + info.getName());
				if (app.exists() && info.getLength() == app.length()) {
					try {
						if (!info.getHash().equals(calcHash(app))) {
							return false;
						} else {
							return true;
						}
					} catch (NoSuchAlgorithmException nsaex) {
						nsaex.printStackTrace();
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Dispatches on extension: .exe runs the file directly, .dmg installs and opens an app or
	 * hands the image to open, .app unpacks once and opens the result, .json starts the named jar
	 * with the Java in runtimeDir. Returns null for a null file, any other extension, an
	 * unloadable info file or when no ProcessBuilder is produced.
	 */
	public static Process start(File file, File runtimeDir) throws IOException {
		if (file != null) {
			if (file.getName().endsWith(".exe")) {
				String command = file.getParentFile().getAbsolutePath() + "/" + file.getName();
				// one argument, so a path with spaces stays whole
				return Runtime.getRuntime().exec(new String[] { command });
			} else if (file.getName().endsWith(".dmg")) {
				// Only this exact name takes the install path; other images go to open unchanged.
				if (file.getName().equals("support.dmg")) {
					File dir = file.getParentFile();
					if (dir == null) {
						dir = new File(".");
					}
					File appDir = new File("/Applications/AnyDesk.app");
					// Install steps run only when the target app is absent; each step's failure is
					// ignored so the next still runs, and the app is opened either way.
					if (!appDir.exists()) {
						// path is single-quoted for bash
						String command = "hdiutil attach -nobrowse '"
								+ file.getAbsolutePath().replace("'", "'\\''") + "'";
						try {
							executeCommandOSX(command);
						} catch (Exception e) {
						}
						String command1 = "cp -R /Volumes/AnyDesk/AnyDesk.app /Applications/AnyDesk.app";
						try {
							executeCommandOSX(command1);
						} catch (Exception e) {
						}
						String command2 = "hdiutil detach /Volumes/AnyDesk -force";
						try {
							executeCommandOSX(command2);
						} catch (Exception e) {
						}
					}
					String command = "open /Applications/AnyDesk.app";
					return Runtime.getRuntime().exec(command);
				} else {
					return Runtime.getRuntime().exec(new String[] { "open", file.getAbsolutePath() });
				}
			} else if (file.getName().endsWith(".app")) {
				File dir = file.getParentFile();
				if (dir == null) {
					dir = new File(".");
				}
				// The .app file is treated as an archive and unpacked into osx/<name> beside it;
				// an existing directory is reused without unpacking again.
				dir = new File(new File(dir, "osx"), file.getName());
				if (!dir.exists()) {
					dir.mkdirs();
					Utils.unzip(file, dir);
				}
				String command = "open " + dir.getAbsolutePath();
				System.out.println(command);
				return Runtime.getRuntime().exec(new String[] { "open", dir.getAbsolutePath() });
			} else if (file.getName().endsWith(".json")) {
				WebappInfo info = null;
				try {
					info = loadInfo(file);
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
				if (info != null) {
					String path = runtimeDir.getAbsolutePath();
					// Accepts runtimeDir as either the runtime home or its bin folder. Example:
					// "/opt/jre/bin" (12 chars) loses 4 to become "/opt/jre", so both forms give
					// "/opt/jre/bin/java".
					if (path.endsWith("bin") && path.length() > 4) {
						path = path.substring(0, path.length() - 4);
					}
					String command = "\"" + new File(new File(path, "bin"), "java").getAbsolutePath()//
							+ "\" -jar \"" + file.getParentFile().getAbsolutePath() + "/" + info.getName() + "\"";
					// Parameters are appended unquoted in their stored order.
					for (String param : info.getParameters()) {
						command += " " + param;
					}
					// logged without the credentials
					String logCommand = command;
					Credentials credentials = null;
					try {
						// Read from credentials.store in the info file's directory; when it is
						// missing, the command goes without credentials.
						credentials = loadCredentials(new File(file.getParentFile(), "credentials.store"));
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
					// quoted like the paths, so a name or password with spaces stays one argument
					if (credentials != null) {
						command += " \"" + credentials.getUsername() + "\"";
						command += " \"" + credentials.getPassword() + "\"";
					}
					ProcessBuilder pb = CliUtils.createProcessBuilder(command);
					System.out.println(logCommand);
					if (pb != null) {
						return pb.start();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs the command through bash -c with stderr merged into stdout, echoes each output line,
	 * then waits and returns the exit code. Output is drained before waitFor so the child cannot
	 * stall on a full pipe.
	 */
	private static int executeCommandOSX(String command) throws Exception {
		System.out.println("excute > " + command);
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null) {
			System.out.println(line);
		}
		r.close();
		int sc = process.waitFor();
		System.out.println("SC > " + sc);
		return sc;
	}

	/**
	 * Streams the file through SHA-256 in 16 KiB chunks and returns the digest as URL-safe Base64
	 * without padding, so 32 bytes give 43 characters; isInstalled and isUpdate compare this
	 * string with the hash stored in the info file.
	 */
	public static String calcHash(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[16384];
			int bytes;
			while ((bytes = in.read(buf)) > 0) {
				d.update(buf, 0, bytes);
			}
			return Base64.getUrlEncoder().withoutPadding().encodeToString(d.digest());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioex2) {

				}
			}
		}
	}
}
