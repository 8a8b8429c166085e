/*
 * Builds the listChats query for the conversation list, with paging and an optional keyword
 * search.
 */
package eu.valtavik.sapporo.data.model.RequestModels;

public class ConversationRequestModel extends ListRequestModel {
    @Override
    protected String getAction() {
        return "listChats";
    }

    private String keywords;

    /**
     * Writes the inherited paging fields directly.
     */
    @Override
    public void setStart(int val) {
        start = val;
    }

    @Override
    public void setCount(int val) {
        count = val;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
