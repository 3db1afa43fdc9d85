/*
 * Runs a program deletion in two steps. prepareDelete validates the fetched detail and the built
 * POST descriptor and returns a "ready" PreparedDelete. resolveDeleteOutcome then sends at most
 * one delete through ProgramApi and turns the HTTP result, plus at most one existence check after
 * a 404, into a DeleteOutcome. The outcome records the state, a user message, whether to refresh,
 * and the counts of deletes and rechecks performed. Each PreparedDelete can be claimed by only one
 * resolve call.
 */
package com.jalnevia.app;

import java.util.LinkedHashMap;

public final class ProgramDeleteHelper {
    /**
     * toString reports only fixed traits and never includes programId.
     */
    public static final class DeleteCommand {
        public final String programId;

        public DeleteCommand(String programId) {
            this.programId = programId;
        }

        @Override
        public String toString() {
            return "ProgramDeleteCommand{method=POST, destructive=true, singleAttempt=true}";
        }
    }

    public static final class DetailQuery {
        public final String programId;

        public DetailQuery(String programId) {
            this.programId = programId;
        }

        @Override
        public String toString() {
            return "ProgramDetailQuery{method=GET, destructive=false, singleAttempt=true}";
        }
    }

    /**
     * command and detailQuery are built only for the "ready" state and are null otherwise. claimed
     * is set under the instance's lock in resolveDeleteOutcome.
     */
    public static final class PreparedDelete {
        public final String state;
        public final DeleteCommand command;
        public final DetailQuery detailQuery;
        public boolean claimed;

        public PreparedDelete(String state, String programId) {
            this.state = state;
            this.command = "ready".equals(state)
                    ? new DeleteCommand(programId)
                    : null;
            this.detailQuery = "ready".equals(state)
                    ? new DetailQuery(programId)
                    : null;
        }

        @Override
        public String toString() {
            return "PreparedDelete{state=" + state + ", singleUse=true}";
        }
    }

    /**
     * When the request did not complete, status is forced to 0; otherwise negative statuses are
     * clamped to 0.
     */
    public static final class DeleteHttpResult {
        public final boolean completed;
        public final int status;

        public DeleteHttpResult(int status, boolean completed) {
            this.completed = completed;
            this.status = completed ? Math.max(0, status) : 0;
        }

        @Override
        public String toString() {
            return "DeleteHttpResult{completed=" + completed + ", status=" + status + "}";
        }
    }

    public static final class DetailLookup {
        public final String status;

        public DetailLookup(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "ProgramDetailLookup{status=" + status + "}";
        }
    }

    /**
     * Attempt and recheck counts are clamped to be non-negative.
     */
    public static final class DeleteOutcome {
        public final String state;
        public final String message;
        public final boolean refresh;
        public final int deleteAttempts;
        public final int detailRechecks;

        public DeleteOutcome(String state,
                             String message,
                             boolean refresh,
                             int deleteAttempts,
                             int detailRechecks) {
            this.state = state;
            this.message = message;
            this.refresh = refresh;
            this.deleteAttempts = Math.max(0, deleteAttempts);
            this.detailRechecks = Math.max(0, detailRechecks);
        }

        /**
         * Failures never request a refresh and report no rechecks.
         */
        public static DeleteOutcome failedOutcome(int deleteAttempts) {
            return new DeleteOutcome(
                    "failed",
                    "节目删除失败，请稍后重试",
                    false,
                    deleteAttempts,
                    0
            );
        }

        @Override
        public String toString() {
            return "DeleteOutcome{state=" + state
                    + ", refresh=" + refresh
                    + ", deleteAttempts=" + deleteAttempts
                    + ", detailRechecks=" + detailRechecks + "}";
        }
    }

    public static PreparedDelete prepareDelete(
            AudioService.OperationPlan plan,
            AudioService.ProgramDetail detail,
            String programId) {
        AudioService.requireLoginToken(programId);
        // Without detail there is no id to send, so preparation stops with a ValidationException.
        if (detail == null) {
            throw new AudioService.ValidationException("操作前需要重新读取完整节目详情");
        }

        String safeId = detail.uid;
        AudioService.checkManageable(plan, "program", "delete", detail.id, safeId);

        // LinkedHashMap keeps program_id before confirm in the request fields.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("program_id", detail.id);
        fields.put("confirm", "1");

        AudioService.RequestDescriptor request = AudioService.buildPostRequest(
                "program",
                "delete",
                detail.id,
                "program/delete",
                fields,
                true,
                false,
                "节目删除成功",
                "节目删除失败，请稍后重试",
                "program_delete_404_recheck"
        );

        // The built descriptor is checked against what a destructive, authenticated, JSON program
        // deletion needs. Any mismatch, an empty id or a local upload throws instead of returning
        // a ready delete.
        if (!"program".equals(request.entity)
                || !"delete".equals(request.action)
                || !request.destructive
                || !request.jsonResponse
                || !request.authenticated
                || !request.bodyRequired
                || !"program_delete_404_recheck".equals(request.resultType)
                || request.id.length() == 0
                || request.localUpload) {
            throw new AudioService.ValidationException("声音巴士节目删除请求无法安全准备");
        }

        // The prepared delete uses the descriptor's id, which comes from detail.id, not the
        // programId argument.
        return new PreparedDelete("ready", request.id);
    }

    /**
     * HTTP 404 不能直接视为删除成功；最多进行一次详情确认。
     * missing/unavailable 都不会触发第二次 DELETE。
     */
    public static DeleteOutcome resolveDeleteOutcome(
            PreparedDelete prepared,
            ProgramApi api) {
        // A missing, cancelled or non-ready preparation returns without any network call and with
        // 0 attempts.
        if (prepared == null) {
            return DeleteOutcome.failedOutcome(0);
        }
        if ("cancelled".equals(prepared.state)) {
            return new DeleteOutcome(
                    "cancelled",
                    "已取消删除",
                    false,
                    0,
                    0
            );
        }
        if (!"ready".equals(prepared.state)) {
            return DeleteOutcome.failedOutcome(0);
        }

        boolean claimedOnce;
        // Test-and-set under the instance lock, so of two concurrent calls only one sends the
        // delete and the other gets already_handled.
        synchronized (prepared) {
            if (prepared.claimed) {
                claimedOnce = false;
            } else {
                prepared.claimed = true;
                claimedOnce = true;
            }
        }
        if (!claimedOnce) {
            return new DeleteOutcome(
                    "already_handled",
                    "删除操作已经处理，请刷新列表后重试",
                    false,
                    0,
                    0
            );
        }

        final DeleteHttpResult deleteResult;
        try {
            // A thrown RuntimeException counts as one failed attempt, and the delete is not
            // retried.
            deleteResult = api.deleteProgram(prepared.command);
        } catch (RuntimeException e) {
            return DeleteOutcome.failedOutcome(1);
        }

        if (!deleteResult.completed) {
            return DeleteOutcome.failedOutcome(1);
        }
        int status = deleteResult.status;
        // Any 2xx means deleted: for example 204 gives state deleted, refresh true, 1 attempt and
        // 0 rechecks.
        if (status >= 200 && status <= 299) {
            return new DeleteOutcome(
                    "deleted",
                    "节目删除成功",
                    true,
                    1,
                    0
            );
        }
        // Statuses other than 2xx and 404, such as 500 or 403, fail without a recheck.
        if (status != 404) {
            return DeleteOutcome.failedOutcome(1);
        }

        final DetailLookup lookup;
        try {
            // After a 404, the detail query is the only follow-up, and no second delete is sent
            // whatever it returns.
            lookup = api.checkProgramExists(prepared.detailQuery);
        } catch (RuntimeException e) {
            return new DeleteOutcome(
                    "unconfirmed",
                    "节目删除结果暂时无法确认，请稍后刷新查看",
                    false,
                    1,
                    1
            );
        }

        if ("unavailable".equals(lookup.status)) {
            return new DeleteOutcome(
                    "unconfirmed",
                    "节目删除结果暂时无法确认，请稍后刷新查看",
                    false,
                    1,
                    1
            );
        }
        // A 404 followed by "missing" counts as deleted with 1 attempt and 1 recheck.
        if ("missing".equals(lookup.status)) {
            return new DeleteOutcome(
                    "deleted",
                    "节目删除成功",
                    true,
                    1,
                    1
            );
        }
        // The program is still present after the 404, so the user is sent to the website instead
        // of being offered a retry here.
        if ("found".equals(lookup.status)) {
            return new DeleteOutcome(
                    "still_exists",
                    "声音巴士当前无法通过接口删除该节目，节目仍然存在，请在声音巴士网站登录后删除",
                    false,
                    1,
                    1
            );
        }
        // A null status or any other lookup status is treated as unconfirmed.
        return new DeleteOutcome(
                "unconfirmed",
                "节目删除结果暂时无法确认，请稍后刷新查看",
                false,
                1,
                1
        );
    }
}
