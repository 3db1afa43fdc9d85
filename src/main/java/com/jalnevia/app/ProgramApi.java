/*
 * Makes two requests to a program endpoint through a shared network client and account session.
 * One is a lookup that checks whether a program still exists, and the other is a delete. Both map
 * null input and runtime errors to result objects instead of letting them propagate. The lookup
 * yields found, missing or unavailable. The delete yields a status code plus a flag that is false
 * only when the request itself failed.
 */
package com.jalnevia.app;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class ProgramApi {
    public final VBusNetworkClient client;
    public final VBusAccountHelper.AccountSession options;

    public ProgramApi(VBusNetworkClient client, VBusAccountHelper.AccountSession options) {
        this.client = client;
        this.options = options;
    }

    public ProgramDeleteHelper.DetailLookup checkProgramExists(ProgramDeleteHelper.DetailQuery query) {
        if (query != null) {
            try {
                String programId = query.programId;
                String id;
                try {
                    // A null id is encoded as empty; an encoding failure becomes a network
                    // exception that the outer catch turns into unavailable.
                    id = URLEncoder.encode(programId == null ? "" : programId, "UTF-8");
                } catch (Exception e) {
                    throw new VBusNetworkClient.VBusNetworkException("声音巴士请求暂时无法准备");
                }
                String url = "https://vbus.cc/api/v1/program/item?program_id=" + id;
                VBusNetworkClient vBusNetworkClient = this.client;
                VBusAccountHelper.AccountSession accountSession = this.options;
                VBusNetworkClient.requireLogin(accountSession);
                VBusNetworkClient.VBusNetworkResponse response = vBusNetworkClient.sendGet(30000, url, accountSession.token);
                // Only 404 counts as missing; every other failure is unavailable, so an outage is
                // not read as the program being gone.
                if (response.statusCode == 404) {
                    return new ProgramDeleteHelper.DetailLookup("missing");
                }
                if (!response.isSuccess()) {
                    return new ProgramDeleteHelper.DetailLookup("unavailable");
                }
                String item = AudioService.parseProgramDetail(response.body).id;
                // Found only when the parsed id equals the requested one; a null programId gets
                // this far and then fails equals with NullPointerException, which ends as
                // unavailable.
                return programId.equals(item) ? new ProgramDeleteHelper.DetailLookup("found") : new ProgramDeleteHelper.DetailLookup("unavailable");
            } catch (RuntimeException e) {
                return new ProgramDeleteHelper.DetailLookup("unavailable");
            }
        }
        return new ProgramDeleteHelper.DetailLookup("unavailable");
    }

    public ProgramDeleteHelper.DeleteHttpResult deleteProgram(ProgramDeleteHelper.DeleteCommand command) {
        if (command != null) {
            try {
                java.util.LinkedHashMap fields = new java.util.LinkedHashMap();
                fields.put("program_id", command.programId);
                fields.put("confirm", "1");
                VBusNetworkClient.VBusNetworkResponse response = this.client.postForm("https://vbus.cc/api/v1/program/delete", fields, this.options);
                boolean response_success = response.isSuccess();
                int status = response.statusCode;
                // A non-success status or 204 is returned unchanged; only other success replies
                // have their body checked.
                if (!response_success || status == 204) {
                    return new ProgramDeleteHelper.DeleteHttpResult(status, true);
                }
                String b = response.body;
                if (b == null) {
                    b = "";
                }
                try {
                    // Only a body whose code is 1 confirms the delete; a missing code or an
                    // unparsable body falls through.
                    if (new JSONObject(b).optInt("code", 0) == 1) {
                        return new ProgramDeleteHelper.DeleteHttpResult(status, true);
                    }
                } catch (Exception e2) {
                }
                // A success status without confirmation is reported as 422, so callers treat it as
                // rejected while the flag still shows a reply arrived.
                return new ProgramDeleteHelper.DeleteHttpResult(422, true);
            } catch (RuntimeException e) {
                // Any runtime failure gives status 0 with the flag false.
                return new ProgramDeleteHelper.DeleteHttpResult(0, false);
            }
        }
        return new ProgramDeleteHelper.DeleteHttpResult(0, false);
    }
}
