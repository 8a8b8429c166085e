/*
 * Holds a group chat's edit permission and data controller company details. They are set either
 * from explicit values or copied from a GroupChatResponseModel, which also turns the company id
 * from text into a long.
 */
package eu.valtavik.sapporo.data.model;

import eu.valtavik.sapporo.data.model.ResponseModels.GroupChatResponseModel;

public class GroupData {
    private boolean editPrivileges;
    private Boolean chatOwnerAndInDataControllerCompany;
    private String dataControllerCompanyName;
    private long dataControllerCompanyId;

    public GroupData(boolean editPrivileges,
                     boolean chatOwnerAndInDataControllerCompany,
                     String dataControllerCompanyName,
                     long dataControllerCompanyId) {
        this.editPrivileges = editPrivileges;
        this.chatOwnerAndInDataControllerCompany = chatOwnerAndInDataControllerCompany;
        this.dataControllerCompanyName = dataControllerCompanyName;
        this.dataControllerCompanyId = dataControllerCompanyId;
    }

    /**
     * Copies the permission and the company name from the response unchanged; only the company id
     * needs converting.
     */
    public GroupData(GroupChatResponseModel responseModel) {

        this.editPrivileges = responseModel.editPrivileges;
        this.chatOwnerAndInDataControllerCompany = responseModel.chatOwnerAndInDataControllerCompany;
        this.dataControllerCompanyName = responseModel.dataControllerCompanyName;
        // Long.parseLong throws NumberFormatException for null, empty or non-numeric text such as
        // "12a", so each of these stores -1 instead of failing the constructor.
        try {
            this.dataControllerCompanyId = Long.parseLong(responseModel.dataControllerCompanyId);
        } catch (NumberFormatException ex) {
            this.dataControllerCompanyId = -1;
        }
    }

    public boolean isEditPrivileges() {
        return editPrivileges;
    }

    public Boolean isChatOwnerAndInDataControllerCompany() {
        return chatOwnerAndInDataControllerCompany;
    }

    public String getDataControllerCompanyName() {
        return dataControllerCompanyName;
    }

    public long getDataControllerCompanyId() {
        return dataControllerCompanyId;
    }
}
