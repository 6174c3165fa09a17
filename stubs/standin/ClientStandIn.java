/*
 * Stand-in for a product's client: the launcher service stand-in serves this class as a small
 * runnable jar. It records what it was started with in started.txt beside its jar.
 */
package standin;

import java.io.File;
import java.nio.file.Files;

public class ClientStandIn {

	public static void main(String[] args) throws Exception {
		File jar = new File(ClientStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String started = String.join("\n", args);
		Files.writeString(new File(jar.getParentFile(), "started.txt").toPath(), started);
		System.out.println("Client started with: " + String.join(" ", args));
	}

}
