// Stand-in for the engine's request body of the app chat call.
package kd.ai.gai.core.domain.dto;

public class ChatParams {
    private String sessionId;
    private Message message;

    public String getSessionId() { return sessionId; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public Message getMessage() { return message; }

    public void setMessage(Message message) { this.message = message; }

    public static class Message {
        private String skillId;
        private String query;

        public String getSkillId() { return skillId; }

        public void setSkillId(String skillId) { this.skillId = skillId; }

        public String getQuery() { return query; }

        public void setQuery(String query) { this.query = query; }
    }
}
