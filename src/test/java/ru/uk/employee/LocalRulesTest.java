/*
 * Robolectric tests that feed hand-built JSON to the app's local rule classes and check what each
 * accepts and refuses. The classes covered are follow-up drafts, obstacle reports, work-time
 * coordination, sanitary work days, parallel request decisions, category grouping, address search
 * and per-account panel access. Each test mutates its own objects step by step, so a later
 * assertion depends on the puts made above it in the same method. The only shared values are two
 * constant tokens. The last test also uses the Robolectric application context, where panel access
 * is stored.
 */
package ru.uk.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.uk.employee.core.AddressSearch;

@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {
    /**
     * Well-formed tokens of 64 and 32 repeated hex digits, passed where a fresh token is required;
     * "stale" is passed elsewhere to show that a value of the wrong shape is refused.
     */
    private static final String HEX64 = "c".repeat(64), HEX32 = "d".repeat(32);

    @Test public void followupFreezesAClarificationOfAKnownWorkType() throws Exception {
        JSONObject form = new JSONObject("{\"form_token\":\"f1\",\"categories\":[{\"id\":2,\"types\":[{\"id\":20,\"title\":\"Течь\"}]}]}");
        // The key joins the request id and the decision, and "close" is refused outright.
        assertEquals("followup-5-clarify", FollowupDrafts.key(5, "clarify"));
        assertThrows(IllegalArgumentException.class, () -> FollowupDrafts.key(5, "close"));
        // The form lists only type 20 under category 2, so looking up type 21 yields null.
        assertNull(FollowupDrafts.type(form, 2, 21));
        JSONObject draft = new JSONObject().put("decision", "clarify").put("form_token", "f1").put("text", "Течь в подвале, подъезд 2").put("category_id", 2);
        // A clarify draft cannot be frozen until it names a subcategory of its category.
        assertThrows(IllegalStateException.class, () -> FollowupDrafts.freeze(draft, form));
        draft.put("subcategory_id", 20);
        JSONObject frozen = FollowupDrafts.freeze(draft, form);
        assertEquals(20, frozen.getLong("subcategory_id"));
        // Freezing the same draft again, even against an empty form, gives the same operation key,
        // so a repeated send carries one key.
        assertEquals(frozen.getString("operation_key"), FollowupDrafts.freeze(draft, new JSONObject()).getString("operation_key"));
        JSONObject dismiss = new JSONObject().put("decision", "dismiss").put("form_token", "f1").put("text", "Дубль");
        // "Дубль" has 5 characters, below the 10-character minimum named in the message.
        assertEquals("Укажите причину отклонения: от 10 до 2000 символов", assertThrows(IllegalStateException.class, () -> FollowupDrafts.freeze(dismiss, form)).getMessage());
        dismiss.put("text", "Повторная заявка").put("form_token", "f0");
        // The new text (16 characters) passes the length rule, but form token f0 no longer matches
        // the form's f1, so freezing still fails.
        assertThrows(IllegalStateException.class, () -> FollowupDrafts.freeze(dismiss, form));
    }

    @Test public void obstacleReasonsAreSeededSelectedAndBuiltIntoAPayload() throws Exception {
        JSONObject report = new JSONObject().put("state", "draft").put("report_mode", "obstacle").put("obstacle_kind", "access").put("comment", "Нет ключа");
        // Prepare seeds the per-kind reasons from the older single obstacle_kind and comment
        // fields, as the next line checks.
        ObstacleDrafts.prepare(report);
        assertTrue(ObstacleDrafts.selected(report, "access")); assertEquals("Нет ключа", ObstacleDrafts.text(report, "access"));
        // With the false flag the payload is refused for the same report that the true flag
        // accepts.
        assertThrows(IllegalStateException.class, () -> ObstacleDrafts.payload(report, false));
        assertEquals("access", ObstacleDrafts.payload(report, true).getJSONArray("reasons").getJSONObject(0).getString("kind"));
        ObstacleDrafts.select(report, "materials", true); ObstacleDrafts.text(report, "materials", " Нет трубы 32 мм ");
        // Chosen lists materials ahead of access, although access was selected first.
        assertEquals("[\"materials\",\"access\"]", kinds(ObstacleDrafts.chosen(report)));
        assertThrows(IllegalStateException.class, () -> ObstacleDrafts.payload(report, false));
        // The materials text is trimmed, and materials is the first reason in the payload.
        assertEquals("Нет трубы 32 мм", ObstacleDrafts.payload(report, true).getJSONArray("reasons").getJSONObject(0).getString("text"));
        // Only known kinds can be selected; "weather" is refused.
        assertThrows(IllegalArgumentException.class, () -> ObstacleDrafts.select(report, "weather", true));
        // Copying texts from a sent report keeps each reason's text but not its selection.
        JSONObject copied = ObstacleDrafts.copyTexts(new JSONObject(report.toString()).put("state", "sent"));
        assertFalse(copied.getJSONObject("access").getBoolean("selected")); assertEquals("Нет ключа", copied.getJSONObject("access").getString("text"));
        // Once the report is sent, select no longer changes it.
        report.put("state", "sent"); ObstacleDrafts.select(report, "other", true);
        assertFalse(ObstacleDrafts.selected(report, "other"));
        report.put("submission", new JSONObject().put("kind", "access"));
        // Includes checks the kind recorded in the report's submission object.
        assertTrue(ObstacleDrafts.includes(report, "access")); assertFalse(ObstacleDrafts.includes(report, "materials"));
        JSONObject card = new JSONObject("{\"reasons\":[{\"kind\":\"access\",\"state\":\"closed\"},{\"kind\":\"materials\",\"state\":\"open\"}]}");
        // Only an open reason of the asked kind is returned; the closed access reason gives null.
        assertNull(ObstacleDrafts.openReason(card, "access")); assertNotNull(ObstacleDrafts.openReason(card, "materials"));
        // A card without a reasons array but with kind "access_ready" still yields an open access
        // reason.
        assertNotNull(ObstacleDrafts.openReason(new JSONObject().put("kind", "access_ready"), "access"));
    }

    /**
     * Reduces the chosen reason objects to a JSON array of their kinds, so the order can be
     * compared as one string such as ["materials","access"].
     */
    private static String kinds(JSONArray chosen) throws Exception {
        JSONArray kinds = new JSONArray();
        for (int i = 0; i < chosen.length(); i++) kinds.put(chosen.getJSONObject(i).getString("kind"));
        return kinds.toString();
    }

    @Test public void workTimeCoordinationNeedsTheCapabilityAndAFreshToken() throws Exception {
        JSONObject workspace = new JSONObject("{\"capabilities\":{\"work_time_coordination\":true}}");
        // Requesting needs both the workspace capability and the request's can_request flag;
        // turning off either one gives false.
        assertTrue(WorkTimeCoordinationDrafts.allowed(workspace, new JSONObject("{\"work_time_coordination\":{\"can_request\":true}}")));
        assertFalse(WorkTimeCoordinationDrafts.allowed(workspace, new JSONObject("{\"work_time_coordination\":{\"can_request\":false}}")));
        assertEquals("work-time-9", WorkTimeCoordinationDrafts.key(9));
        JSONObject draft = new JSONObject().put("state_token", "stale").put("comment", " После 18:00 ");
        // "stale" is not a 64-digit token, so the draft cannot be frozen.
        assertThrows(IllegalStateException.class, () -> WorkTimeCoordinationDrafts.freeze(draft));
        draft.put("state_token", HEX64);
        JSONObject frozen = WorkTimeCoordinationDrafts.freeze(draft);
        assertEquals("После 18:00", frozen.getString("comment"));
        // Two freezes of one draft give the same operation key.
        assertEquals(frozen.getString("operation_key"), WorkTimeCoordinationDrafts.freeze(draft).getString("operation_key"));
    }

    @Test public void sanitaryWorkDayIsReadChosenPreparedAndRefreshed() throws Exception {
        JSONObject panel = new JSONObject().put(SanitaryWorkDayDraft.FIELD, new JSONObject().put("work_date", JSONObject.NULL)
                .put("minimum_date", "2026-12-28").put("revision", 3).put("can_schedule", true));
        SanitaryWorkDayDraft.State state = SanitaryWorkDayDraft.read(panel);
        assertNull(state.workDate); assertEquals(3, state.revision);
        // Month 13 is not a date, and read returns null instead of throwing.
        assertNull(SanitaryWorkDayDraft.read(new JSONObject().put(SanitaryWorkDayDraft.FIELD, new JSONObject().put("work_date", "2026-13-01")
                .put("minimum_date", "2026-12-28").put("revision", 3).put("can_schedule", true))));
        // The ISO minimum date 2026-12-28 is shown as day.month.year.
        assertEquals("28.12.2026", SanitaryWorkDayDraft.display(state.minimumDate));
        assertEquals("/panel/mobile/requests/42/sanitary-work-schedule", SanitaryWorkDayDraft.path(42));
        // Request ids start at 1, so id 0 has no path.
        assertThrows(IllegalArgumentException.class, () -> SanitaryWorkDayDraft.path(0));
        // A null snapshot starts an empty draft.
        SanitaryWorkDayDraft draft = new SanitaryWorkDayDraft(null);
        // 27 December falls before the minimum of 28 December and is refused.
        assertThrows(IllegalArgumentException.class, () -> draft.choose(state, LocalDate.of(2026, 12, 27)));
        draft.choose(state, LocalDate.of(2026, 12, 29));
        JSONObject body = draft.prepare(state);
        // The body carries revision 3 from the state it was prepared against.
        assertEquals(3, body.getInt("expected_revision"));
        // After a round trip through its JSON snapshot, the draft prepares the same operation id,
        // so a retry after a restart reuses it.
        SanitaryWorkDayDraft restored = new SanitaryWorkDayDraft(new JSONObject(draft.snapshot().toString()));
        assertEquals(body.getString("operation_id"), restored.prepare(state).getString("operation_id"));
        // While a prepared save is pending, choosing another date is refused.
        assertThrows(IllegalStateException.class, () -> restored.choose(state, LocalDate.of(2026, 12, 30)));
        restored.markConflict();
        // After a conflict the draft cannot save against the old state.
        assertFalse(restored.canSave(state));
        // A refresh at revision 4 that already holds 29 December clears both the pending save and
        // the choice.
        restored.refreshed(new SanitaryWorkDayDraft.State(LocalDate.of(2026, 12, 29), state.minimumDate, 4, true));
        assertFalse(restored.hasPending()); assertNull(restored.chosen());
    }

    @Test public void parallelDecisionsFollowTheirBranch() throws Exception {
        JSONObject request = new JSONObject().put("request", new JSONObject().put("parallel_access_request",
                new JSONObject().put("state", "open").put("can_decide", true).put("token", HEX32)));
        // Only the access branch is enabled, because the request holds only
        // parallel_access_request.
        assertTrue(ParallelRequestDecision.enabledForCard(request, ParallelRequestDecision.Branch.ACCESS));
        assertFalse(ParallelRequestDecision.enabledForCard(request, ParallelRequestDecision.Branch.MATERIALS));
        assertTrue(ParallelRequestDecision.mayDecide(ParallelRequestDecision.projection(request, ParallelRequestDecision.Branch.ACCESS)));
        // can_decide must be a JSON boolean; the string "true" does not count.
        assertFalse(ParallelRequestDecision.mayDecide(new JSONObject().put("state", "open").put("can_decide", "true").put("token", HEX32)));
        ParallelRequestDecision.Branch access = ParallelRequestDecision.Branch.ACCESS, materials = ParallelRequestDecision.Branch.MATERIALS;
        assertEquals("agreed", access.stateAfter("agree")); assertEquals("declined", materials.stateAfter("decline"));
        // For materials, the label of "agree" is the branch's decline label.
        assertEquals(materials.declineLabel, materials.label("agree"));
        // An access agreement carries a visit window and a contact phone, and the phone comes back
        // trimmed.
        JSONObject visit = ParallelRequestDecision.payload(access, HEX32, "agree", new JSONObject().put("starts_at", "2026-12-24T07:00:00Z")
                .put("ends_at", "2026-12-24T09:00:00Z").put("contact_phone", " +7 900 000-00-00 "), "op-1");
        assertEquals("+7 900 000-00-00", visit.getString("contact_phone"));
        // A window from 20:00 to 22:00 UTC with the one-digit phone "1" is refused.
        assertThrows(IllegalArgumentException.class, () -> ParallelRequestDecision.payload(access, HEX32, "agree", new JSONObject()
                .put("starts_at", "2026-12-24T20:00:00Z").put("ends_at", "2026-12-24T22:00:00Z").put("contact_phone", "1"), "op-1"));
        assertThrows(IllegalArgumentException.class, () -> ParallelRequestDecision.payload(materials, HEX32, "agree", new JSONObject(), "op-1"));
        assertEquals("Кабель 10 м", ParallelRequestDecision.payload(materials, HEX32, "issue", new JSONObject().put("materials", "Кабель 10 м"), "op-1").getString("materials"));
        // Materials refuses a decline with reason "нет", which access accepts on the next line.
        assertThrows(IllegalArgumentException.class, () -> ParallelRequestDecision.payload(materials, HEX32, "decline", new JSONObject().put("reason", "нет"), "op-1"));
        assertEquals("нет", ParallelRequestDecision.payload(access, HEX32, "decline", new JSONObject().put("reason", "нет"), "op-1").getString("reason"));
        // A token of the wrong shape is refused before anything else is checked.
        assertThrows(IllegalArgumentException.class, () -> ParallelRequestDecision.payload(access, "stale", "decline", new JSONObject().put("reason", "нет"), "op-1"));
    }

    @Test public void categoriesAreGroupedSortedAndFound() throws Exception {
        // Five entries: id 1 in root group 10 with ancestors, id 2 with only an older group name,
        // a duplicate id 1, a blank title, and id 4 in group 10 without ancestors.
        List<CategoryNavigation.Group> groups = CategoryNavigation.groups(new JSONArray("[{\"id\":1,\"title\":\"Течь\",\"group_id\":10,\"group_title\":\"Сантехника\","
                + "\"group_sort_order\":2,\"ancestors\":[{\"id\":10,\"title\":\"Сантехника\"},{\"id\":11,\"title\":\"Стояки\"}]},{\"id\":2,\"title\":\"Лампа\","
                + "\"group\":\"Электрика\"},{\"id\":1,\"title\":\"Повтор\"},{\"id\":3,\"title\":\" \"},{\"id\":4,\"title\":\"Засор\",\"group_id\":10}]"));
        // The duplicate id and the blank title are dropped, which leaves one legacy group and one
        // root group.
        assertEquals(2, groups.size());
        // The legacy group keyed by its name sorts ahead of root:10.
        assertEquals("legacy:Электрика", groups.get(0).key);
        CategoryNavigation.Group plumbing = CategoryNavigation.find(groups, "root:10");
        // The first choice's breadcrumb shows "Стояки", the ancestor below the root "Сантехника".
        assertEquals(2, plumbing.choices.size()); assertEquals("Стояки", plumbing.choices.get(0).breadcrumb);
        assertNull(CategoryNavigation.find(groups, "leaf:3"));
        // Matching ignores case and surrounding spaces, and it looks at the breadcrumb as well as
        // the title.
        assertTrue(CategoryNavigation.matches(plumbing.choices.get(0), " стояки "));
        assertFalse(CategoryNavigation.matches(plumbing.choices.get(1), "течь"));
        // A null array gives an empty list.
        assertTrue(CategoryNavigation.groups(null).isEmpty());
    }

    @Test public void addressSearchFiltersTheCurrentQueryAndDropsStaleResults() {
        // The search is built with the context "house"; changing the context later makes earlier
        // tickets stale.
        AddressSearch search = new AddressSearch(3, "house");
        List<AddressSearch.Choice> loaded = List.of(new AddressSearch.Choice("1", "ул. Садовая, 5"), new AddressSearch.Choice("2", "ул. Ёлочная, 12"));
        // "садовая 5" matches "ул. Садовая, 5" despite the comma and capital letter, while the
        // other address is filtered out.
        search.edit("садовая 5");
        AddressSearch.Ticket ticket = search.ticket();
        assertTrue(search.complete(ticket, loaded));
        assertEquals(1, search.visible().size());
        assertEquals("1", search.select(ticket, "1").key);
        // Only a visible choice can be selected; "2" is hidden by the current query.
        assertNull(search.select(ticket, "2"));
        search.edit("елочная");
        // Editing the query clears the selection.
        assertNull(search.selected());
        // The ticket taken before the edit is now stale, so its results are dropped.
        assertFalse(search.complete(ticket, loaded));
        AddressSearch.Ticket fresh = search.ticket();
        search.complete(fresh, loaded);
        assertEquals("2", search.visible().get(0).key);
        search.edit("ул");
        AddressSearch.Ticket abbreviation = search.ticket();
        search.complete(abbreviation, loaded);
        // "ул" alone matches nothing, although both addresses start with "ул.".
        assertTrue(search.visible().isEmpty());
        search.seed(loaded.get(0));
        assertEquals("1", search.selected().key);
        search.complete(search.ticket(), List.of(loaded.get(1)));
        // The seeded selection is dropped when fresh results no longer contain it.
        assertNull(search.selected());
        search.context("office");
        // Changing the context makes even the latest ticket stale.
        assertFalse(search.complete(fresh, loaded));
    }

    @Test public void panelAccessIsWrittenOnlyForALiveSessionOfItsAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sessions are read from the app context; the test then sets the employee id and token
        // directly.
        Session session = Session.read(context); session.employeeId = 7; session.token = "t";
        assertFalse(AccountPanelAccess.restricted(context, session));
        AccountPanelAccess.restrict(context, session);
        assertTrue(AccountPanelAccess.restricted(context, session));
        Session other = Session.read(context); other.employeeId = 8; other.token = "t";
        // The restriction is stored per employee id, so employee 8 is not affected.
        assertFalse(AccountPanelAccess.restricted(context, other));
        AccountPanelAccess.allowOrdinary(context, session);
        assertFalse(AccountPanelAccess.restricted(context, session));
        session.mustChange = true;
        // A session that must change its password cannot be restricted.
        assertThrows(IllegalStateException.class, () -> AccountPanelAccess.restrict(context, session));
        other.token = "";
        // A session with an empty token cannot be restricted either.
        assertThrows(IllegalStateException.class, () -> AccountPanelAccess.restrict(context, other));
        assertFalse(AccountPanelAccess.restricted(context, ""));
    }
}
