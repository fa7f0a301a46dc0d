// Stand-in for the engine's references shown below an answer.
package kd.ai.gai.core.domain.vo;

import java.util.List;

public class ContextData {
    private List<Item> items;

    public List<Item> getItems() { return items; }

    public void setItems(List<Item> items) { this.items = items; }

    /** One referenced file. */
    public static class Item {
        private String id;
        private String name;
        private String url;

        public String getId() { return id; }

        public void setId(String id) { this.id = id; }

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getUrl() { return url; }

        public void setUrl(String url) { this.url = url; }
    }
}
