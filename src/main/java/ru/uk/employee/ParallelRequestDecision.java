/*
 * Models two parallel decisions on a request JSON, issuing materials and agreeing access, and
 * builds the body for deciding one of them. Each Branch constant bundles the field holding its
 * sub-object, the endpoint, capability and canRequest keys, its approval decision word and its two
 * button labels. projection and enabledForCard look for that field at the top level or under
 * "request". mayDecide checks that the sub-object can be decided, and payload validates a decision
 * and its fields before returning the JSON to send.
 */
package ru.uk.employee;

import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;

final class ParallelRequestDecision {
    enum Branch {
        MATERIALS(
                "parallel_material_request",
                "parallel-material-decision",
                "supports_parallel_material_requests",
                "can_request_parallel_materials",
                "issue",
                "Передать материалы",
                "Материалы не нужны"
        ),
        ACCESS(
                "parallel_access_request",
                "parallel-access-decision",
                "supports_parallel_access_requests",
                "can_request_parallel_access",
                "agree",
                "Согласовать визит",
                "Отказать в согласовании доступа"
        );

        final String field;
        final String endpoint;
        final String capability;
        final String canRequest;
        /**
         * This is the approving decision word; "decline" is the only other word payload accepts.
         */
        final String approval;
        final String approveLabel;
        final String declineLabel;

        Branch(String field, String endpoint, String capability, String canRequest,
               String approval, String approveLabel, String declineLabel) {
            this.field = field;
            this.endpoint = endpoint;
            this.capability = capability;
            this.canRequest = canRequest;
            this.approval = approval;
            this.approveLabel = approveLabel;
            this.declineLabel = declineLabel;
        }

        /**
         * Any decision other than the approval word, including null, yields the decline label.
         */
        String label(String decision) {
            return approval.equals(decision) ? approveLabel : declineLabel;
        }

        /**
         * Every decision except "decline" maps to the approved state; for example, ACCESS with
         * "agree" gives "agreed".
         */
        String stateAfter(String decision) {
            if ("decline".equals(decision)) return "declined";
            return this == MATERIALS ? "issued" : "agreed";
        }
    }

    static JSONObject projection(JSONObject request, Branch branch) {
        // A top-level key wins even when its value is not an object, in which case optJSONObject
        // returns null instead of falling back to "request".
        if (request.has(branch.field)) return request.optJSONObject(branch.field);
        JSONObject nested = request.optJSONObject("request");
        return nested == null ? null : nested.optJSONObject(branch.field);
    }

    static boolean enabledForCard(JSONObject request, Branch branch) {
        JSONObject nested = request.optJSONObject("request");
        // Only checks that the key is present; its value may be null or not an object.
        return request.has(branch.field) || nested != null && nested.has(branch.field);
    }

    static boolean mayDecide(JSONObject branch) {
        return branch != null && "open".equals(branch.optString("state"))
                && Boolean.TRUE.equals(branch.opt("can_decide"))
                && branch.optString("token").matches("[a-f0-9]{32}");
    }

    static JSONObject payload(Branch branch, String token, String decision,
                              JSONObject fields, String operationKey) throws JSONException {
        // For example, MATERIALS accepts "issue" or "decline" but rejects "agree".
        if (!token.matches("[a-f0-9]{32}")
                || !"decline".equals(decision) && !branch.approval.equals(decision)) {
            throw new IllegalArgumentException("Откройте актуальный запрос из карточки.");
        }
        JSONObject payload = new JSONObject()
                .put("operation_key", operationKey)
                .put("token", token)
                .put("decision", decision);
        if ("decline".equals(decision)) {
            String reason = fields.optString("reason").strip();
            // The reason is measured after strip(): materials needs at least 5 characters and
            // access at least 3.
            int minimal = branch == Branch.MATERIALS ? 5 : 3;
            if (reason.length() < minimal) {
                throw new IllegalArgumentException("Укажите причину решения.");
            }
            return payload.put("reason", reason);
        }
        if (branch == Branch.MATERIALS) {
            String materials = fields.optString("materials").strip();
            if (materials.length() < 5) {
                throw new IllegalArgumentException("Укажите фактически выданные материалы и количество.");
            }
            return payload.put("materials", materials);
        }
        String startsAt = fields.optString("starts_at");
        String endsAt = fields.optString("ends_at");
        String phone = fields.optString("contact_phone").strip();
        // Emptiness is checked before parsing. A malformed timestamp makes Instant.parse throw
        // DateTimeParseException, which is not caught here.
        if (startsAt.isEmpty() || endsAt.isEmpty() || phone.isEmpty()) {
            throw new IllegalArgumentException("Укажите время начала, окончания и телефон для доступа.");
        }
        Instant start = Instant.parse(startsAt);
        Instant end = Instant.parse(endsAt);
        // Example, at Moscow's UTC+3 offset: 20:30Z to 21:30Z on one UTC day become 23:30 and
        // 00:30 on the next day in Moscow, so the visit is rejected.
        ZoneId moscow = ZoneId.of("Europe/Moscow");
        // The visit must end after it starts and stay within one Moscow calendar day.
        if (!end.isAfter(start)
                || !start.atZone(moscow).toLocalDate().equals(end.atZone(moscow).toLocalDate())) {
            throw new IllegalArgumentException("Укажите начало и конец визита в один день по Москве.");
        }
        // The original time strings are sent unchanged; only the phone is stripped.
        return payload.put("starts_at", startsAt).put("ends_at", endsAt).put("contact_phone", phone);
    }
}
