/*
 * Reminder dialog that sends one message-center message to the picked users and user groups. The
 * content is prefilled with the names of dimensions that have exactly one member, followed by a
 * localized text saying reports are not yet submitted. The sender field opens a modal picker, and
 * its JSON result is kept in the page cache under `userSelectData`. On OK, groups are expanded
 * into user ids, the message is sent, the ids are returned to the parent and the dialog closes.
 */
package kd.epm.far.formplugin.disclosure.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.other.dto.UserAndGroupSelectData;
import kd.epm.far.business.common.other.dto.UserAndGroupSelectItem;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.reportQurey.dto.ReportReminderInput;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class ReportReminderPlugin extends AbstractBaseFormPlugin {

	//确定
	private static final String BTNOK = "btnok";
	private static final String SENDUSER = "senduser";
	private static final String SENDCONTENT = "sendcontent";

	public ReportReminderInput getFormInputParam() {
		return DisclosureFormHelper.getFormInputParam(this.getView(), ReportReminderInput.class, false);
	}

	/**
	 * The selection is stored as JSON in the page cache so it can be read again on OK and when the
	 * picker reopens. Null removes the key.
	 */
	private void setUserSelectData(UserAndGroupSelectData data) {
		if(data == null) {
		   this.getPageCache().remove("userSelectData");
		}else {
		  this.getPageCache().put("userSelectData", JSON.toJSONString(data));
		}
	}

	/**
	 * Returns null when the cache key is missing or empty.
	 */
	private UserAndGroupSelectData getUserSelectData(){
	    UserAndGroupSelectData selectData = null;
		String data = this.getPageCache().get("userSelectData");
		if(StringUtils.isNotEmpty(data)){
			selectData = JSON.parseObject(data, UserAndGroupSelectData.class);
		}

		return selectData;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK, SENDUSER);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);

		ReportReminderInput reportReminderInput = getFormInputParam();
		initContent(reportReminderInput);
	}

	private void initContent(ReportReminderInput reportReminderInput) {
		StringBuilder sb = new StringBuilder();
		// With no input, the content is only the standard text.
		if (reportReminderInput != null) {
			for (DimensionInfo dimensionInfo : reportReminderInput.getDimensionInfos()) {
				// Example: a dimension with the single member "A" and another with two members
				// give "【A】 " followed by the text; dimensions with more than one member are
				// skipped.
				if (dimensionInfo.getMembers().size() == 1) {
					sb.append("【");
					sb.append(dimensionInfo.getMembers().get(0).getName());
					sb.append("】 ");
				}
			}
		}

		sb.append(ResManager.loadKDString("有报告尚未提交，请尽快完成。","ReportReminderPlugin_2", "epm-far-formplugin"));
		this.getModel().setValue(SENDCONTENT, sb.toString());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String key = ((Control) evt.getSource()).getKey();

		if(BTNOK.equals(key)) {
			sendToUserMsg();
		} else if(SENDUSER.equals(key)) {
			showUserForm();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String key = closedCallBackEvent.getActionId();
		// Only the picker's action id is handled, and only when the picker returned data.
		if("fidm_user_select".equalsIgnoreCase(key) && closedCallBackEvent.getReturnData() != null){
			UserAndGroupSelectData userAndGroupSelectData = JSON.parseObject(closedCallBackEvent.getReturnData().toString(), UserAndGroupSelectData.class);

			//保存数据，所有有必要
			this.setUserSelectData(userAndGroupSelectData);

			// Group names come first and then user names, joined with ";": groups G1 and users U1,
			// U2 give "G1;U1;U2".
			List<String> boseGroup = userAndGroupSelectData.getUserGourps().stream().map(m -> m.getName()).collect(Collectors.toList());
			List<String> boseUser = userAndGroupSelectData.getUsers().stream().map(m -> m.getName()).collect(Collectors.toList());
			if(boseUser.size() > 0) {
				boseGroup.addAll(boseUser);
			}
			this.getModel().setValue(SENDUSER, String.join(";", boseGroup));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		if (SENDUSER.equals(name)) {

			Object user = this.getModel().getValue(SENDUSER);
			// Clearing the sender field drops the cached selection, so OK then asks the user to
			// choose users.
			if(user == null || StringUtils.isEmpty(user.toString())) {
				this.setUserSelectData(null);
			}
		}
	}

	private void showUserForm() {
		String formId = "fidm_user_select";

		// The previous selection is passed in so the picker opens with it; the action id equals
		// the form id that `closedCallBack` checks for.
		FormShowParameter showParameter = DisclosureFormHelper.createFormParam(this.getUserSelectData());
		showParameter.setFormId(formId);
		showParameter.setCloseCallBack(new CloseCallBack(this, formId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	//发送消息
	private void sendToUserMsg() {
		UserAndGroupSelectData userAndGroupSelectData = this.getUserSelectData();
		if(userAndGroupSelectData == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择用户数据。","ReportReminderPlugin_3", "epm-far-formplugin"));
			return;
		}
		// Directly picked users come first, then the `user` field of every member of the picked
		// groups. Duplicates are kept.
		List<Long> userIds = new ArrayList<>(1000);

		for(UserAndGroupSelectItem item : userAndGroupSelectData.getUsers()) {
			userIds.add(item.getId());
		}

		//获取用户组下的用户数据
		List<Long> groupIds = userAndGroupSelectData.getUserGourps().stream().map(m -> m.getId()).collect(Collectors.toList());
		if(groupIds.size() > 0){
			DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupIds(groupIds);
			List<Long> ids = users.stream().map(user -> user.getLong("user")).collect(Collectors.toList());
			if(ids.size() > 0) {
				userIds.addAll(ids);
			}
		}

		// A selection whose groups hold no users and that has no direct users gets the same tip as
		// having no selection.
		if(userIds.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择用户数据。","ReportReminderPlugin_3", "epm-far-formplugin"));
			return;
		}

    	String content = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue("sendcontent"));

		if(userIds.size() > 0) {
			// The title is localized and no link is passed.
			this.sendSystemMessage(
					//消息标题
					ResManager.loadKDString("披露报告催报","ReportReminderPlugin_1", "epm-far-formplugin"),
					// 消息内容
					content,
					// 接收人id
					userIds,
					// 无超链接
					null
			);

			// The ids are returned before closing; a non-null return makes the parent list show
			// its success notice.
			returnDataToParent(userIds);
			this.getView().close();
		}
	}

	/**
	 * 发送系统消息
	 */
	private void sendSystemMessage(String title, String content, List<Long> receiveIds, String contentUrl) {
		// The message has type "message" and the current request user as sender; a link is set
		// only when the URL is not blank, so the null passed here leaves it unset.
		MessageInfo msgInfo = new MessageInfo();

		msgInfo.setType("message");

		msgInfo.setSenderId(RequestContext.get().getCurrUserId());    // 设置发送人ID
		msgInfo.setSenderName(RequestContext.get().getUserName());    // 设置发送人名称

		msgInfo.setTitle(title);          // 消息标题
		msgInfo.setContent(content);    // 消息内容

		// 设置超链接URL
		if (kd.epm.epbs.common.util.StringUtils.isNotBlank(contentUrl)) {
			msgInfo.setContentUrl(contentUrl);
		}

		msgInfo.setUserIds(receiveIds);    // 设置接收人ID

		// 发送消息
		MessageCenterServiceHelper.sendMessage(msgInfo);
	}

}
