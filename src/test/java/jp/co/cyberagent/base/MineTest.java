/*
 * Exercises the Mine logging plugin against the StandInServer. Logs are written to local tables,
 * sent on request, and deleted from the tables once the server has taken them. The tests cover the
 * bridge action-log entry point, overlapping requests, system logs, free-form logs from an app
 * subclass, a server outage, a client error, and reading stored rows that have missing or
 * malformed columns. Each test starts a fresh production Base with the mine id "mine-1", and the
 * row count of each table shows whether logs were kept or deleted.
 */
package jp.co.cyberagent.base;

import static jp.co.cyberagent.base.TestSupport.await;
import static jp.co.cyberagent.base.TestSupport.context;
import static jp.co.cyberagent.base.TestSupport.newProcess;
import static jp.co.cyberagent.base.TestSupport.outcome;
import static jp.co.cyberagent.base.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.ScoreLogParamsBuilder;
import jp.co.cyberagent.base.TestSupport.Answer;
import jp.co.cyberagent.base.TestSupport.Outcome;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.bridge.Bridge;
import jp.co.cyberagent.base.dto.mine.ActionLog;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private StandInServer server;

    /**
     * Base is cleared and the server started before Mine is created, so every test begins with an
     * empty server and a started plugin.
     */
    @Before
    public void setUp() throws Exception {
        server = newProcess();
        start(Base.Environment.PRODUCT, Mine.create("mine-1"));
    }

    /**
     * Reads every stored row to count them. A count of 0 after a request means the sent logs were
     * deleted.
     */
    private static int stored(jp.co.cyberagent.base.db.AbstractDao table) {
        return table.readAll().size();
    }

    @Test
    public void bridgeActionLogSendsOneLogPerPageIdAndDeletesThem() throws Exception {
        Answer answer = new Answer();
        // The page ids "top|news" yield two logs, one per id, as the assertions below check. The
        // contents JSON string ends up as the contents map of each log.
        Bridge.addActionLog(1, "tap", "2", "user-1", true, new String[]{"game"}, 1, "top|news", "{\"score\":\"10\"}", answer);
        assertNull(answer.await().error);

        List<Map<String, Object>> logs = server.logs("mine-1", "mine_logs");
        assertEquals(2, logs.size());
        Map<String, Object> top = logs.get(0);
        assertEquals("tap", top.get("action_type"));
        assertEquals("2", top.get("schema"));
        assertEquals(Collections.singletonList("np"), top.get("id_space"));
        assertEquals("Android", ((Map<?, ?>) top.get("client")).get("os"));
        assertEquals("user-1", ((Map<?, ?>) ((Map<?, ?>) top.get("user")).get("attribute")).get("service_user_id"));
        assertEquals(Arrays.asList("game"), ((Map<?, ?>) top.get("page")).get("categories"));
        assertEquals("top", ((Map<?, ?>) top.get("page")).get("page_id"));
        assertEquals("news", ((Map<?, ?>) logs.get(1).get("page")).get("page_id"));
        assertEquals("10", ((Map<?, ?>) top.get("contents")).get("score"));
        assertEquals(0, stored(new MineLogTable(context())));

        Answer notJson = new Answer();
        // Invalid contents JSON and null page ids do not fail the call. The log is still sent,
        // with no page and an empty contents map.
        Bridge.addActionLog(2, "open", "2", null, false, null, 0, null, "not json", notJson);
        assertNull(notJson.await().error);
        // Index 2, because the two logs from the first call are still in the server's list.
        Map<String, Object> open = server.logs("mine-1", "mine_logs").get(2);
        assertNull(open.get("page"));
        assertEquals(new HashMap<>(), open.get("contents"));
    }

    @Test
    public void overlappingRequestsSendEachLogOnce() throws Exception {
        // All five requests start before any of them is awaited, so they overlap. The uuid set
        // fails on any log sent twice, and a final size of five shows that none was lost.
        List<Outcome<Boolean, ApiException>> outcomes = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Outcome<Boolean, ApiException> outcome = new Outcome<>();
            Mine.to().addActionLog().actionType("tap").build().request().done(outcome);
            outcomes.add(outcome);
        }
        for (Outcome<Boolean, ApiException> outcome : outcomes) {
            await(outcome.latch);
        }
        Set<Object> uuids = new HashSet<>();
        for (Map<String, Object> log : server.logs("mine-1", "mine_logs")) {
            assertTrue(uuids.add(log.get("uuid")));
        }
        assertEquals(5, uuids.size());
        assertEquals(0, stored(new MineLogTable(context())));
    }

    @Test
    public void sysLogIsStoredSentAndDeleted() throws Exception {
        Map<String, Object> contents = new HashMap<>();
        contents.put("reason", "boot");
        assertTrue(outcome(Mine.to().addSysLog().actionType("start").userToken("token-1").applicationId("app")
                .contents(contents).build().request()).result);
        Map<String, Object> log = server.logs("mine-1", "sys_logs").get(0);
        // The builder set neither a level nor a device id. The sent log carries "info" and an
        // empty device id, and contents arrives unchanged.
        assertEquals("info", log.get("level"));
        assertEquals("", log.get("device_id"));
        assertEquals("token-1", log.get("user_token"));
        assertEquals(contents, log.get("contents"));
        assertEquals(0, stored(new SysLogTable(context())));
    }

    @Test
    public void freeFormLogOfAnAppSubclassSendsItsOwnKeyAndTheDefaults() throws Exception {
        // The subclass adds "score" after super.fillDefaults, so both the app's key and Mine's own
        // fields (mine_id, client, active_user) reach simple_mine_log.
        assertTrue(outcome(new ScoreLogParamsBuilder(Mine.to()).build().request()).result);
        Map<String, Object> log = server.logs("mine-1", "simple_mine_log").get(0);
        assertEquals("10", log.get("score"));
        assertEquals("mine-1", log.get("mine_id"));
        assertEquals("Android", ((Map<?, ?>) log.get("client")).get("os"));
        assertEquals(true, ((Map<?, ?>) log.get("user")).get("active_user"));
        assertEquals(0, stored(new SimpleMineLogTable(context())));
    }

    @Test
    public void unsentLogsStayForTheNextRequest() throws Exception {
        // With the server stopped, the request fails with status 503 and the log stays in the
        // table. After a restart, the next request sends both the kept log and the new one, which
        // empties the table.
        StandInServer.stop();
        ApiException error = outcome(Mine.to().addSysLog().actionType("a").build().request()).error;
        assertEquals(503, error.getStatus());
        assertEquals(1, stored(new SysLogTable(context())));

        server = StandInServer.start();
        assertTrue(outcome(Mine.to().addSysLog().actionType("b").build().request()).result);
        assertEquals(2, server.logs("mine-1", "sys_logs").size());
        assertEquals(0, stored(new SysLogTable(context())));
    }

    @Test
    public void clientErrorResolvesAndKeepsTheLogs() throws Exception {
        // An empty mine id makes the request resolve true, yet the log stays stored. This error
        // answer resolves instead of rejecting, and it deletes nothing.
        newProcess();
        start(Base.Environment.PRODUCT, Mine.create(""));
        assertTrue(outcome(Mine.to().addSysLog().actionType("a").build().request()).result);
        assertEquals(1, stored(new SysLogTable(context())));
    }

    /**
     * Inserts a raw row straight into mine_logs and reads it back through MineLogTable. Only the
     * first value read is returned, so the table must hold just this row.
     */
    private static ActionLog readBack(ContentValues row) {
        MineLogTable table = new MineLogTable(context());
        LogDatabase.getInstance(context()).getWritableDatabase().insertOrThrow("mine_logs", null, row);
        return (ActionLog) table.readAll().values().iterator().next();
    }

    @Test
    public void rowsReadBackDropWhatIsMissingAndFallBackOnBadJson() throws Exception {
        // Columns are flat names such as page_page_id and user_np_user_id. An empty page id with
        // no url leaves page null. Only as and np user ids leave attribute null. Broken id_space
        // falls back to ["np", "as"], and broken contents falls back to an empty map.
        ContentValues row = new ContentValues();
        row.put("page_page_id", "");
        row.put("user_as_user_id", "as-1");
        row.put("user_np_user_id", "np-1");
        row.put("id_space", "[broken");
        row.put("contents", "{broken");
        ActionLog log = readBack(row);
        assertNull(log.user.attribute);
        assertNull(log.page);
        assertEquals(Arrays.asList("np", "as"), Arrays.asList(log.id_space));
        assertEquals(new HashMap<>(), log.contents);

        row.put("page_url", "http://page");
        row.put("user_attribute_service_user_id", "user-1");
        row.put("page_categories", "[broken");
        // The earlier row is deleted first, so readBack's single-row read sees only the new row.
        LogDatabase.getInstance(context()).getWritableDatabase().delete("mine_logs", null, null);
        log = readBack(row);
        assertEquals("user-1", log.user.attribute.service_user_id);
        // toMap writes user_np_user_id back out, so the np user id survives a read-then-write
        // round trip.
        assertEquals("np-1", new MineLogTable(context()).toMap(log).get("user_np_user_id"));
        assertEquals("http://page", log.page.url);
        assertEquals("", log.page.page_id);
        // A broken categories column gives an empty list, not null, once page itself is present
        // because of its url.
        assertTrue(log.page.categories.isEmpty());
    }
}
