/*
 * Tests LocalStore's file helpers in a JUnit temporary directory. It covers round trips of a
 * profile, credentials and a client's info.json, the installed and update checks that compare
 * info.json with the client file and the server's info, and starting a program by its path. The
 * helper info builds an info for client.jar with length 3, matching the three-byte files the
 * second test writes.
 */
package de.mibetix.launcher.utils;

import static org.junit.jupiter.api.Assertions.*;

import de.mibetix.launcher.client.api.Customer;
import de.mibetix.launcher.client.api.Profile;
import de.mibetix.launcher.client.api.WebappInfo;
import de.mibetix.launcher.client.api.WebappInstanceToken;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStoreTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path directory;

    @Test
    void profileCredentialsAndInfoRoundTrip() throws Exception {
        Profile profile = new Profile();
        profile.setProfile("kunde@example.com");
        Customer customer = new Customer("kunde@example.com");
        customer.getTokens().put("token-a", new WebappInstanceToken("K1", "crs", "nord", "desktop", "Filiale Nord", "CRS Desktop"));
        profile.getCustomers().put(customer.getEmail(), customer);
        File file = this.directory.resolve("profile.json").toFile();
        LocalStore.saveProfile(file, profile);
        Profile loaded = LocalStore.loadProfile(file);
        assertEquals("kunde@example.com", loaded.getProfile());
        WebappInstanceToken token = loaded.getCustomers().get("kunde@example.com").getTokens().get("token-a");
        // The fields are read in constructor order: customer code, webapp, instance, client,
        // instance description, client description.
        assertEquals("K1 crs nord desktop Filiale Nord CRS Desktop", token.getCustomerCd() + " " + token.getWebappNm() + " "
                + token.getWebappInstanceNm() + " " + token.getWebappClientNm() + " " + token.getWebappInstanceDesc() + " "
                + token.getWebappClientDesc());
        // A missing file loads as null rather than throwing.
        assertNull(LocalStore.loadProfile(this.directory.resolve("missing.json").toFile()));

        File store = this.directory.resolve("credentials.store").toFile();
        LocalStore.saveCredentials(store, new Credentials("anna", "ge heim"));
        // The space inside the password survives the round trip.
        assertEquals("ge heim", LocalStore.loadCredentials(store).getPassword());

        WebappInfo info = info(3, "abc");
        info.getParameters().add("p1");
        LocalStore.saveWebappInfo(this.directory.resolve("info.json").toFile(), info);
        WebappInfo read = LocalStore.loadInfo(this.directory.resolve("info.json").toFile());
        // The expected values are version 3, name client.jar, length 3 from the helper, hash "abc"
        // and parameters [p1].
        assertEquals("3 client.jar 3 abc [p1]", read.getVersion() + " " + read.getName() + " " + read.getLength() + " " + read.getHash()
                + " " + read.getParameters());
    }

    @Test
    void installedAndUpdateFollowTheLocalFileAndTheServersInfo() throws Exception {
        File info = this.directory.resolve("info.json").toFile();
        Path app = this.directory.resolve("client.jar");
        Files.writeString(app, "abc");
        // The local info holds the real hash of the three-byte file "abc", so both its length and
        // its hash agree with the file.
        WebappInfo local = info(1, LocalStore.calcHash(app.toFile()));
        LocalStore.saveWebappInfo(info, local);

        assertTrue(LocalStore.isInstalled(info));
        // Identical info means no update. A higher version, a greater length or a different hash
        // each count as an update on their own.
        assertFalse(LocalStore.isUpdate(info, local));
        assertTrue(LocalStore.isUpdate(info, info(2, local.getHash())));
        WebappInfo longer = info(1, local.getHash());
        longer.setLength(4);
        assertTrue(LocalStore.isUpdate(info, longer));
        assertTrue(LocalStore.isUpdate(info, info(1, "other")));

        // "abd" keeps the length of 3 but changes the hash, so the file no longer counts as
        // installed.
        Files.writeString(app, "abd");
        assertFalse(LocalStore.isInstalled(info), "hash differs");
        // Even a newer version is not offered as an update while the local file does not match its
        // info.json.
        assertFalse(LocalStore.isUpdate(info, info(2, "other")), "no update over a broken file");
        // "abcd" makes the length 4, which fails the installed check through the length instead of
        // the hash.
        Files.writeString(app, "abcd");
        assertFalse(LocalStore.isInstalled(info), "length differs");
    }

    @Test
    void startRunsAProgramInADirectoryWithASpace() throws Exception {
        // The directory name holds a space, which start must keep inside a single path argument.
        Path program = Files.createDirectories(this.directory.resolve("Time Globe")).resolve("support.exe");
        // A shell script, so this test needs /bin/sh. When run, it creates a file named after
        // itself plus ".ran".
        Files.writeString(program, "#!/bin/sh\ntouch \"$0.ran\"\n");
        assertTrue(program.toFile().setExecutable(true));
        // Exit code 0 together with the .ran file shows the program really ran from the path with
        // the space.
        assertEquals(0, LocalStore.start(program.toFile(), null).waitFor());
        assertTrue(Files.exists(program.resolveSibling("support.exe.ran")));
    }

    /**
     * Name and length are fixed at client.jar and 3; only the version and hash vary between calls.
     */
    private static WebappInfo info(int version, String hash) {
        WebappInfo info = new WebappInfo();
        info.setVersion(version);
        info.setName("client.jar");
        info.setLength(3);
        info.setHash(hash);
        return info;
    }
}
