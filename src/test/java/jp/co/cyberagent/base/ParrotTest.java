/*
 * Tests the Parrot plugin, which registers the device and keeps user tokens. It drives the plugin
 * through Bridge calls, whose answers are JSON strings or error strings, and through the Parrot
 * API directly, against the StandInServer. Production and staging serve as two separate devices
 * because their files differ. The tests cover device registration and reload, token caching and
 * reset, migration keys and linked-account migrations, device-info updates, error codes passed to
 * callers, and the order in which stored device files are read, including old file names and the
 * older keychain. newProcess clears Base before each start, so only what earlier starts wrote to
 * files carries over.
 */
package jp.co.cyberagent.base;

import static jp.co.cyberagent.base.TestSupport.context;
import static jp.co.cyberagent.base.TestSupport.newProcess;
import static jp.co.cyberagent.base.TestSupport.outcome;
import static jp.co.cyberagent.base.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.cyberagent.base.TestSupport.Answer;
import jp.co.cyberagent.base.TestSupport.Outcome;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.bridge.Bridge;
import jp.co.cyberagent.base.dto.ParrotDevice;
import jp.co.cyberagent.base.dto.ParrotUserMigrationCreateResponse;
import jp.co.cyberagent.base.dto.ParrotUserToken;
import jp.co.cyberagent.base.parrot.Parrot;
import jp.co.cyberagent.base.util.JsonUtil;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ParrotTest {
    private StandInServer server;

    /**
     * Gives Bridge the application context before any Bridge call in a test.
     */
    @Before
    public void setUp() throws Exception {
        server = newProcess();
        Bridge.setContext(context());
    }

    /**
     * Starts this process as Bridge.init does: production (0), or staging (1), whose files differ.
     */
    private Answer init(int environment) throws Exception {
        // Base is cleared before every init, so the device and token seen after it come only from
        // files written by earlier starts.
        newProcess();
        Answer answer = new Answer();
        Bridge.init(1, "app", "mine", environment, answer);
        return answer.await();
    }

    /**
     * Fails the test on any bridge error, then parses the answer's JSON and returns its "user"
     * object.
     */
    private static Map<?, ?> user(Answer answer) throws IOException {
        assertNull(answer.error);
        return (Map<?, ?>) JsonUtil.toObject(answer.result, Map.class).get("user");
    }

    private static Answer createUserToken() throws Exception {
        Answer answer = new Answer();
        Bridge.createUserToken(2, "frm", answer);
        return answer.await();
    }

    private static void assertError(int status, String code, ApiException error) {
        assertEquals(status, error.getStatus());
        assertEquals(code, error.getCode());
    }

    @Test
    public void firstStartRegistersTheDeviceAndTheNextStartLoadsIt() throws Exception {
        // The first start registers a device and the second loads it from files, so both report
        // the same id.
        assertNull(init(0).error);
        String deviceId = Bridge.getDeviceId();
        assertNotNull(deviceId);
        assertNull(init(0).error);
        assertEquals(deviceId, Bridge.getDeviceId());
    }

    @Test
    public void createUserTokenAnswersTheUserThenTheSameTokenWithoutACall() throws Exception {
        init(0);
        Object token = user(createUserToken()).get("token");
        assertNotNull(token);
        // The server is stopped before the second call, yet the same token comes back, so the
        // stored token is answered without a request.
        StandInServer.stop();
        assertEquals(token, user(createUserToken()).get("token"));
    }

    @Test
    public void resetUserTokenReplacesTheTokenInMemoryAndOnFile() throws Exception {
        init(0);
        String first = (String) user(createUserToken()).get("token");
        Answer reset = new Answer();
        Bridge.resetUserToken(3, reset);
        String second = (String) user(reset.await()).get("token");
        assertNotEquals(first, second);

        // The callback form of reset produces a third token. After a restart Bridge still reports
        // it, which shows the reset also wrote it to file.
        Outcome<String, ApiException> deprecated = new Outcome<>();
        Parrot.to().resetUserToken(deprecated);
        TestSupport.await(deprecated.latch);
        assertNotEquals(second, deprecated.result);
        assertEquals(deprecated.result, Bridge.getUserToken());
        init(0);
        assertEquals(deprecated.result, Bridge.getUserToken());
    }

    @Test
    public void migrationKeyTakesTheUserToAnotherDeviceAndTheOldTokenExpires() throws Exception {
        init(0);
        Object uid = user(createUserToken()).get("uid");
        Answer migration = new Answer();
        Bridge.createUserMigration(3, migration);
        String key = (String) JsonUtil.toObject(migration.await().result, Map.class).get("key");

        // Staging starts as a second device with its own token, then applies the key and receives
        // the first device's uid.
        init(1);
        createUserToken();
        Answer apply = new Answer();
        Bridge.applyUserMigration(4, key, apply);
        assertEquals(uid, user(apply.await()).get("uid"));

        // Back on production, the first device's token has expired. Bridge reports it inside the
        // error string, and getFreshUserToken rejects with 408 and "api.expired".
        init(0);
        Answer check = new Answer();
        Bridge.checkUserToken(5, check);
        assertTrue(check.await().error.contains("api.expired"));
        assertError(408, "api.expired", outcome(Parrot.to().getFreshUserToken()).error);
    }

    @Test
    public void deprecatedUserMigrationTakesTheUserToAnotherDevice() throws Exception {
        init(0);
        Object uid = user(createUserToken()).get("uid");
        ParrotUserMigrationCreateResponse migration = outcome(Parrot.to().createUserMigration()).result;
        init(1);
        // The older migration API takes the uid and token pair from createUserMigration. Applying
        // it replaces the user token that Bridge reports.
        ParrotUserToken taken = outcome(Parrot.to().applyUserMigration(migration.uid, migration.token)).result;
        assertEquals(uid, taken.uid);
        assertEquals(taken.token, Bridge.getUserToken());
    }

    @Test
    public void linkedAccountsTakeTheUserToAnotherDevice() throws Exception {
        init(0);
        Object uid = user(createUserToken()).get("uid");
        // Four linked-account migrations are created. The fourth is created with the flag set to
        // true, and the staging start below cannot apply it ("api.migration.not.found"). "play-1"
        // is checked, then applied.
        Answer[] created = {new Answer(), new Answer(), new Answer(), new Answer()};
        Bridge.createAmebaMigration(1, "ameba-1", false, created[0]);
        Bridge.createGoogleMigration(2, "google-1", false, created[1]);
        Bridge.createGooglePlayMigration(3, "play-1", false, created[2]);
        Bridge.createGooglePlayMigration(4, "play-checked", true, created[3]);
        for (Answer answer : created) {
            assertNull(answer.await().error);
        }
        Answer check = new Answer();
        Bridge.checkGooglePlayMigration(5, "play-1", check);
        assertNull(check.await().error);

        init(1);
        Answer[] applied = {new Answer(), new Answer(), new Answer(), new Answer()};
        Bridge.applyAmebaMigration(1, "ameba-1", applied[0]);
        assertEquals(uid, user(applied[0].await()).get("uid"));
        Bridge.applyGoogleMigration(2, "google-1", applied[1]);
        assertEquals(uid, user(applied[1].await()).get("uid"));
        Bridge.applyGooglePlayMigration(3, "play-checked", applied[2]);
        assertTrue(applied[2].await().error.contains("api.migration.not.found"));
        Bridge.applyGooglePlayMigration(4, "play-1", applied[3]);
        assertEquals(uid, user(applied[3].await()).get("uid"));

        // Removing "play-1" succeeds once, and a second removal reports "api.migration.not.found".
        Answer removed = new Answer();
        Bridge.removeGooglePlayMigration(6, "play-1", false, removed);
        assertNull(removed.await().error);
        Answer gone = new Answer();
        Bridge.removeGooglePlayMigration(7, "play-1", false, gone);
        assertTrue(gone.await().error.contains("api.migration.not.found"));
    }

    /**
     * Counts the device updates the server recorded for one device id.
     */
    private int updatesOf(String deviceId) {
        int updates = 0;
        for (Map<String, Object> update : server.deviceUpdates()) {
            updates += deviceId.equals(update.get("device_id")) ? 1 : 0;
        }
        return updates;
    }

    @Test
    public void changedDeviceInfoIsSentOnlyWithAUserToken() throws Exception {
        // Two starts without a user token send no device update and store no device info. The 100
        // ms sleep gives any background update time to show up before the count.
        init(0);
        init(0);
        Thread.sleep(100);
        assertEquals(0, updatesOf(Bridge.getDeviceId()));
        assertNull(DeviceInfoStore.of(context()).getDeviceInfo());

        // Once a token exists, the next start sends exactly one update, polled for up to 200 × 10
        // ms = 2 s, and stores info matching DeviceInfo.current().
        createUserToken();
        init(0);
        for (int i = 0; i < 200 && updatesOf(Bridge.getDeviceId()) == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, updatesOf(Bridge.getDeviceId()));
        assertTrue(DeviceInfo.current().isSameAs(DeviceInfoStore.of(context()).getDeviceInfo()));
    }

    @Test
    public void errorsReachTheCallerUnchanged() throws Exception {
        // With the server down, the start rejects with 503 "api.io.exception". Without a
        // registered device, createUserToken rejects with 401 "api.device.empty".
        StandInServer.stop();
        Outcome<Void, AsyncException> unreachable = start(Base.Environment.PRODUCT, Parrot.create("app", false));
        assertError(503, "api.io.exception", (ApiException) unreachable.error);
        assertError(401, "api.device.empty", outcome(Parrot.to().createUserToken("frm")).error);

        newProcess();
        start(Base.Environment.PRODUCT, Parrot.create("app", false));
        assertError(401, "api.token.empty", outcome(Parrot.to().checkUserToken()).error);
        Outcome<String, ApiException> callback = new Outcome<>();
        // The error is checked without waiting, so the missing-token error reaches the callback
        // before resetUserToken returns.
        Parrot.to().resetUserToken(callback);
        assertError(401, "api.token.empty", callback.error);

        outcome(Parrot.to().createUserToken("frm"));
        assertError(404, "api.migration.not.found", outcome(Parrot.to().applyMigration("no-such-key")).error);

        // A persister whose internal device load throws makes the start reject with 500
        // "io.exception".
        FilePersister unreadable = new FilePersister("app") {
            @Override
            public ParrotDevice loadInternalDevice() throws IOException {
                throw new IOException("unreadable");
            }
        };
        newProcess();
        Outcome<Void, AsyncException> failed = start(Base.Environment.PRODUCT, ParrotBase.create("app", unreadable, false));
        assertError(500, "io.exception", (ApiException) failed.error);
    }

    private static ParrotDevice device(String id) {
        ParrotDevice device = new ParrotDevice();
        device.id = id;
        device.token = "token-" + id;
        return device;
    }

    /**
     * Builds a path in the app's ".parrot" directory on external storage and creates the
     * directories as needed.
     */
    private static File external(String name) {
        File directory = new File(Environment.getExternalStorageDirectory(), "Android/data/jp.co.cyberagent.base/files/.parrot");
        directory.mkdirs();
        return new File(directory, name);
    }

    private static String startedDeviceId(Base.Environment environment, boolean oldParrot) throws Exception {
        newProcess();
        assertNull(start(environment, Parrot.create("app", oldParrot)).error);
        return Parrot.to().getDeviceId();
    }

    @Test
    public void storedDeviceIsReadInternalFirstThenExternalThenOldFiles() throws Exception {
        // External storage is mounted and holds an encrypted device in "di". A directory occupying
        // the internal "di" path forces the external copy to be used. Once the directory is
        // deleted, the external device loads again and an internal "di" is written. An encrypted
        // internal "di" then wins over the external one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Util.writeToFile(external("di"), Util.encrypt(JsonUtil.toJson(device("external"))));
        assertTrue(context().getFileStreamPath("di").mkdirs());
        assertEquals("external", startedDeviceId(Base.Environment.PRODUCT, false));
        assertTrue(context().getFileStreamPath("di").delete());
        assertEquals("external", startedDeviceId(Base.Environment.PRODUCT, false));
        assertTrue(context().getFileStreamPath("di").exists());

        Util.writeToInternal(context(), "di", Util.encrypt(JsonUtil.toJson(device("internal"))));
        assertEquals("internal", startedDeviceId(Base.Environment.PRODUCT, false));

        // Under staging, the plain-JSON old files are read for the device and the user token, both
        // are deleted, and "stg_di" is written in their place.
        Util.writeToFile(external("stg_device.json"), JsonUtil.toJson(device("old")));
        Util.writeToInternal(context(), "stg_app_user_token.json", "{\"token\":\"old-token\"}");
        assertEquals("old", startedDeviceId(Base.Environment.STAGING, false));
        assertEquals("old-token", Parrot.to().getUserToken());
        assertFalse(external("stg_device.json").exists());
        assertFalse(context().getFileStreamPath("stg_app_user_token.json").exists());
        assertTrue(context().getFileStreamPath("stg_di").exists());
    }

    /**
     * Encrypts a value the way the keychain files are read here. The AES key is the MD5 digest of
     * the default key joined with the device id, and AES/ECB/PKCS5Padding is applied to the UTF-8
     * bytes.
     */
    private static byte[] legacyEncrypt(String deviceId, String value) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest((LegacyCipher.getDefaultKey() + deviceId).getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(value.getBytes("UTF-8"));
    }

    @Test
    public void oldParrotKeychainIsTakenOverWhenEnabledWithTheStagingNames() throws Exception {
        // Keychain files with "stg" names exist. A production start with the old flag and a
        // staging start without it both ignore them. Only a staging start with the flag takes over
        // their device id, device token and user token.
        File keychain = new File(context().getFilesDir(), "app_root/keychain");
        keychain.mkdirs();
        Util.writeToFile(new File(keychain, "device_idstg.dat"), "legacy");
        java.nio.file.Files.write(new File(keychain, "device_tokenstg.dat").toPath(), legacyEncrypt("legacy", "legacy-token"));
        java.nio.file.Files.write(new File(keychain, "user_tokenappstg.dat").toPath(), legacyEncrypt("legacy", "legacy-user"));

        assertNotEquals("legacy", startedDeviceId(Base.Environment.PRODUCT, true));
        assertNotEquals("legacy", startedDeviceId(Base.Environment.STAGING, false));
        DeviceInfoStore.of(context()).load();
        assertEquals("legacy", startedDeviceId(Base.Environment.STAGING, true));
        assertEquals("legacy-user", Parrot.to().getUserToken());
        assertEquals("legacy-token", Parrot.to().getDevice().token);
    }
}
