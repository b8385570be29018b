package com.velnomex.connect.data

/**
 * Recipient kind for an outbound share / active grant, inferred
 * heuristically from the grant's grantee kind and event-type scopes.
 */
enum class ShareKind(val label: String) {
    Doctor("doctor"),
    Family("family"),
    Researcher("researcher"),
    Agent("agent"),
    Emergency("emergency"),
    ;

    companion object {
        /**
         * Heuristic classifier — best-effort only:
         *   - grantee_kind `emergency_authority` → Emergency
         *   - grantee_kind `researcher` → Researcher
         *   - grantee_kind `app` or `service` → Agent
         *   - grantee_kind `user` with no write types and at most four read types → Family
         *   - anything else → Doctor
         */
        fun classify(grant: GrantSummary): ShareKind {
            // Checks run in order and the first match wins. Any granteeKind not listed here falls
            // through to Doctor.
            if (grant.granteeKind == "emergency_authority") return Emergency
            if (grant.granteeKind == "researcher") return Researcher
            if (grant.granteeKind == "app" || grant.granteeKind == "service") return Agent
            // Family grants are narrow read-only views; everything else is treated as Doctor.
            return if (grant.writeEventTypes.isEmpty() && grant.granteeKind == "user" && grant.readEventTypes.size <= 4) {
                Family
            } else {
                Doctor
            }
        }
    }
}
