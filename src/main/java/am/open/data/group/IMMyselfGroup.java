/*
 * Exposes the current user's group features as static calls: creating, deleting and quitting
 * groups, adding and removing members, sending group text, and listing or checking groups. The
 * static block registers observers with NotificationCenter. Each observer checks an incoming group
 * notification, turns the team ID into a hex group ID string and passes it to whichever
 * OnGroupEventListener or OnGroupMessageListener is stored at that moment. Each action method runs
 * its checks in order inside a do/while(false) block, stops at the first failure, stores the
 * reason in sLastError and tells the caller's listener. Requests that pass all checks go to a task
 * or network request, whose callbacks report the outcome later.
 */
package am.open.data.group;

import app.runtime.AppContext;
import app.net.Packet;
import app.util.Codec;
import app.util.NotificationCenter;
import im.action.ImAction;
import am.group.ops.GroupDismissTask;
import am.group.ops.GroupUserChangeTask;
import app.im.command.message.TeamMessageRequest;
import am.im.command.team.CreateGroupRequest;
import am.open.chat.emotion.EmojiTextLoader;
import im.user.InputValidator;
import im.user.LoginSession;
import im.message.cache.ChatMessage;
import app.chat.message.TeamChatMsg;
import app.team.TeamInfo;
import app.team.TeamRegistry;
import am.open.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members; the observers in the static block are registered once, when the class
 * is first initialized, and they read the two listener fields each time a notification arrives.
 */
public final class IMMyselfGroup
{
   /**
    * This is shared by every call and overwritten by each failure. Posted failure callbacks take
    * its text when they are posted, so a later failure cannot replace an earlier callback's text.
    */
   static String sLastError;
   
   
   /**
    * Receives group state events. The observers read this field on each notification, so a
    * listener set after registration still gets events. While it is null, they drop the event
    * silently after their type check.
    */
   static OnGroupEventListener sOnGroupEventListener;
   /**
    * Receives group text and custom messages from the two message observers; only one listener is
    * held, so a second setter call replaces the first.
    */
   static OnGroupMessageListener sOnGroupMessageListener;
    
   // 订阅群组相关通知，并转发给已设置的回调对象
   static {
      // The payload is ignored here; unlike the other observers, this one makes no type or field
      // checks before calling onInitialized.
      NotificationCenter.getInstance().subscribe("GroupInitialized", new Observer() {
         @Override
         public void update(Observable _observable, Object _data){
            if (sOnGroupEventListener != null) {
               sOnGroupEventListener.onInitialized();
            }
         }});
      NotificationCenter.getInstance().subscribe("GroupDeletedByUser", new Observer() {
         @Override
         public void update(Observable _observable, Object _data) {
            // The type check comes before the listener check, in this observer and each one below,
            // so a payload of the wrong type is logged even when nobody listens.
            if (! (_data instanceof TeamChatMsg)) {
               EmojiTextLoader.logError();
               return;
            }
            if (sOnGroupEventListener == null) {
               return;
            }
            TeamChatMsg msg = (TeamChatMsg)_data;
            // Only the IMSDKGroupDeleted type is accepted; any other type under this notification
            // is logged and dropped.
            if (msg.msgType != TeamChatMsg.MsgType.IMSDKGroupDeleted) {
               EmojiTextLoader.logError();
               return;
            }
            if (! InputValidator.isValidCustomUserId(msg.fromName)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.teamId == 0) {
               EmojiTextLoader.logError();
               return;
            }
            // The numeric team ID becomes the public group ID in lower-case hex without leading
            // zeros, for example 4660 becomes "1234" and 255 becomes "ff"; validation then runs on
            // that string.
            String groupID = Long.toHexString(msg.teamId);
            if (! InputValidator.isValidGroupId(groupID)) {
               EmojiTextLoader.logError();
               return;
            }
            // A zero send time counts as missing, so such a message never reaches the listener.
            if (msg.sendTime == 0) {
               EmojiTextLoader.logError();
               return;
            }
            // The sender name is passed on as the user who deleted the group.
            sOnGroupEventListener.onGroupDeletedByUser(groupID, msg.fromName, msg.sendTime);
         }});
      NotificationCenter.getInstance().subscribe("GroupNameUpdated", new Observer() {
         @Override
         public void update(Observable _observable, Object _data) {
            if (! (_data instanceof TeamChatMsg)) {
               EmojiTextLoader.logError();
               return;
            }
            if (sOnGroupEventListener == null) {
               return;
            }
            TeamChatMsg msg = (TeamChatMsg)_data;
            // Name changes and custom info changes share the IMSDKGroupInfoUpdate type; the
            // notification name alone decides which callback runs.
            if (msg.msgType != TeamChatMsg.MsgType.IMSDKGroupInfoUpdate) {
               EmojiTextLoader.logError();
               return;
            }
            if (! InputValidator.isValidCustomUserId(msg.fromName)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.teamId == 0) {
               EmojiTextLoader.logError();
               return;
            }
            String groupID = Long.toHexString(msg.teamId);
            if (! InputValidator.isValidGroupId(groupID)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.sendTime == 0) {
               EmojiTextLoader.logError();
               return;
            }
            // The name passed on is read from the group info at the time of the notification, not
            // taken from the message itself.
            IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
            sOnGroupEventListener.onGroupNameUpdated(groupInfo.getGroupName(), groupID, msg.sendTime);
         }});
      NotificationCenter.getInstance().subscribe("CustomGroupInfoUpdated", new Observer() {
         @Override
         public void update(Observable _observable, Object _data) {
            if (! (_data instanceof TeamChatMsg)) {
               EmojiTextLoader.logError();
               return;
            }
            if (sOnGroupEventListener == null) {
               return;
            }
            TeamChatMsg msg = (TeamChatMsg)_data;
            if (msg.msgType != TeamChatMsg.MsgType.IMSDKGroupInfoUpdate) {
               EmojiTextLoader.logError();
               return;
            }
            if (! InputValidator.isValidCustomUserId(msg.fromName)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.teamId == 0) {
               EmojiTextLoader.logError();
               return;
            }
            String groupID = Long.toHexString(msg.teamId);
            if (! InputValidator.isValidGroupId(groupID)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.sendTime == 0) {
               EmojiTextLoader.logError();
               return;
            }
            // As with the name update, the custom info comes from the current group info rather
            // than from the message.
            IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
            sOnGroupEventListener.onCustomGroupInfoUpdated(groupInfo.getCustomGroupInfo(), groupID, msg.sendTime);
         }});
      NotificationCenter.getInstance().subscribe("GroupMemberUpdated", new Observer() {
         @Override
         public void update(Observable _observable, Object _data) {
            if (! (_data instanceof TeamChatMsg)) {
               EmojiTextLoader.logError();
               return;
            }
            if (sOnGroupEventListener == null) {
               return;
            }
            TeamChatMsg msg = (TeamChatMsg)_data;
            // Members joining, members being removed and members quitting all arrive here, and all
            // three lead to the same callback.
            if ((msg.msgType != TeamChatMsg.MsgType.IMSDKGroupNewUser) && (msg.msgType != TeamChatMsg.MsgType.IMSDKGroupUserRemoved)
                  && (msg.msgType != TeamChatMsg.MsgType.IMSDKGroupQuit)) {
               EmojiTextLoader.logError();
               return;
            }
            if (! InputValidator.isValidCustomUserId(msg.fromName)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.teamId == 0) {
               EmojiTextLoader.logError();
               return;
            }
            String groupID = Long.toHexString(msg.teamId);
            if (! InputValidator.isValidGroupId(groupID)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.sendTime == 0) {
               EmojiTextLoader.logError();
               return;
            }
            IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
            // The listener gets the whole current member list, not the member that changed, and
            // the message type is not passed, so the callback alone does not say which of the
            // three cases happened.
            sOnGroupEventListener.onGroupMemberUpdated(groupInfo.getMemberList(), groupID, msg.sendTime);
         }});
      NotificationCenter.getInstance().subscribe("AddedToGroup", new Observer() {
         @Override
         public void update(Observable _observable, Object _data) {
            // Being added or removed arrives as a ChatMessage instead of a TeamChatMsg, and the
            // group ID travels as the message content rather than as a numeric team ID.
            if (! (_data instanceof ChatMessage)) {
               EmojiTextLoader.logError();
               return;
            }
            if (sOnGroupEventListener == null) {
               return;
            }
            ChatMessage msg = (ChatMessage)_data;
            if (msg.msgType != ChatMessage.MessageType.IMSDKGroupNoticeBeAdded) {
               EmojiTextLoader.logError();
               return;
            }
            if (! InputValidator.isValidCustomUserId(msg.fromUserName)) {
               EmojiTextLoader.logError();
               return;
            }
            // An empty content is rejected before validation, so an empty group ID never reaches
            // isValidGroupId.
            if (msg.content.length() == 0) {
               EmojiTextLoader.logError();
               return;
            }
            String groupID = msg.content;
            if (! InputValidator.isValidGroupId(groupID)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.sendTime == 0) {
               EmojiTextLoader.logError();
               return;
            }
            // The sender of the notice is checked but not passed on; only the group ID and the
            // send time reach the listener.
            sOnGroupEventListener.onAddedToGroup(groupID, msg.sendTime);
         }});
      NotificationCenter.getInstance().subscribe("RemovedFromGroup", new Observer() {
         @Override
         public void update(Observable _observable, Object _data) {
            if (! (_data instanceof ChatMessage)) {
               EmojiTextLoader.logError();
               return;
            }
            if (sOnGroupEventListener == null) {
               return;
            }
            ChatMessage msg = (ChatMessage)_data;
            if (msg.msgType != ChatMessage.MessageType.IMSDKGroupNoticeBeRemoved) {
               EmojiTextLoader.logError();
               return;
            }
            if (! InputValidator.isValidCustomUserId(msg.fromUserName)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.content.length() == 0) {
               EmojiTextLoader.logError();
               return;
            }
            String groupID = msg.content;
            if (! InputValidator.isValidGroupId(groupID)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.sendTime == 0) {
               EmojiTextLoader.logError();
               return;
            }
            // Here the sender is passed on as the user who removed the current user.
            sOnGroupEventListener.onRemovedFromGroup(groupID, msg.fromUserName, msg.sendTime);
         }});
      NotificationCenter.getInstance().subscribe("ReceiveTextFromGroup", new Observer() {
         @Override
         public void update(Observable _observable, Object _data) {
            if (! (_data instanceof TeamChatMsg)) {
               EmojiTextLoader.logError();
               return;
            }
            if (sOnGroupMessageListener == null) {
               return;
            }
            TeamChatMsg msg = (TeamChatMsg)_data;
            // Only Normal messages pass here, which matches the type that sendText sends with.
            if (msg.msgType != TeamChatMsg.MsgType.Normal) {
               EmojiTextLoader.logError();
               return;
            }
            if (! InputValidator.isValidCustomUserId(msg.fromName)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.teamId == 0) {
               EmojiTextLoader.logError();
               return;
            }
            String groupID = Long.toHexString(msg.teamId);
            if (! InputValidator.isValidGroupId(groupID)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.sendTime == 0) {
               EmojiTextLoader.logError();
               return;
            }
            sOnGroupMessageListener.onReceiveText(msg.content, groupID, msg.fromName, msg.sendTime);
         }});
      NotificationCenter.getInstance().subscribe("ReceiveCustomMessageFromGroup", new Observer() {
         @Override
         public void update(Observable _observable, Object _data) {
            if (! (_data instanceof TeamChatMsg)) {
               EmojiTextLoader.logError();
               return;
            }
            if (sOnGroupMessageListener == null) {
               return;
            }
            TeamChatMsg msg = (TeamChatMsg)_data;
            // Custom messages reach onReceiveCustomMessage with their content handed over
            // unchanged.
            if (msg.msgType != TeamChatMsg.MsgType.Custom) {
               EmojiTextLoader.logError();
               return;
            }
            if (! InputValidator.isValidCustomUserId(msg.fromName)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.teamId == 0) {
               EmojiTextLoader.logError();
               return;
            }
            String groupID = Long.toHexString(msg.teamId);
            if (! InputValidator.isValidGroupId(groupID)) {
               EmojiTextLoader.logError();
               return;
            }
            if (msg.sendTime == 0) {
               EmojiTextLoader.logError();
               return;
            }
            sOnGroupMessageListener.onReceiveCustomMessage(msg.content, groupID, msg.fromName, msg.sendTime);
         }});
      // Set last in the static block, so getLastError returns an empty string until the first
      // failure.
      sLastError = "";
   }
   
   
   /**
    * 添加一个群成员，该群组得是当前用户所创建的群组。
    * \n 本类型接口为异步调用。
    * \n 已经在群内的情况下不能再添加，会产生错误。
    * @return 操作的UTC时间（秒）
    */
   public static long addMemeber(final String _userCode, final String _groupID, final IMMyself.OnActionListener _listener){
      // The time is taken before any check and truncated to whole seconds (12,999 ms gives 12).
      // The same value is returned whether the call succeeds, fails or stops silently.
      long t = System.currentTimeMillis() / 1000;
      // The do/while(false) body runs once; each break jumps to the return, so later checks are
      // skipped after the first failure.
      do{
         // Only the group module flag is checked here, not the login state that isInitialized also
         // requires.
         if (! LoginSession.getInstance().isGroupInited()) {
            sLastError = "group module not initialized yet.";
            final String error = sLastError;
            // Failures are posted to the handler, so onFailure never runs inside this call. It
            // runs later, with the message sLastError held at this point.
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         if (! InputValidator.isValidCustomUserId(_userCode)) {
            // InputValidator.getLastError supplies the text, so the reported reason comes from the
            // validator rather than from this class.
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         if (! InputValidator.isValidGroupId(_groupID)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // Only groups the user owns may gain members. contains compares strings against the hex
         // IDs built by getMyOwnGroupIDList, so "1234" matches team 4660 but "01234" does not.
         if (! getMyOwnGroupIDList().contains(_groupID)) {
            sLastError = "It is not a group in my list";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // The hex ID is turned back into the numeric team ID. A result of zero or below ends the
         // call with only a log entry: the listener is not called and sLastError keeps its earlier
         // value.
         long groupID = Codec.parseHexLong(_groupID);
         if (groupID <= 0) {
            EmojiTextLoader.logError();
            break;
         }
         IMGroupInfo groupInfo = TeamRegistry.getInstance().getGroupInfo(groupID);
         // A group whose member list is empty stops the call the same way, with a log entry and no
         // callback.
         if (groupInfo.getMemberList().size() <= 0) {
            EmojiTextLoader.logError();
            break;
         }
         // Adding someone already in the member list is refused before any task starts.
         if (groupInfo.getMemberList().contains(_userCode)) {
            sLastError = "Group already contain this member.";
            final String error = sLastError;
            if (null != _listener) {
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            }
            break;
         }
         // The task reports through its two listeners; unlike the checks above, these call the
         // caller's listener directly rather than posting to the handler.
         GroupUserChangeTask action = new GroupUserChangeTask();
         action.failListener = new ImAction.OnFailedListener() {
            @Override
            public void onActionFailed(String _error) {
               if (_listener != null)
                  _listener.onFailure(_error);
            }};
         action.doneEndListener = new ImAction.OnDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
               if (_listener != null)
                  _listener.onSuccess();
            }};
         action.userCode = _userCode;
         // groupId carries the numeric group ID, and userCode carries the member being added.
         action.groupId = groupID;
         // Nothing here waits for the task; the method returns the start time at once, and success
         // or failure arrives later through the listeners.
         action.start();
      }while (false);
      return t;
   }
   
   
   /**
    * 创建群组。
    * \n 调用对象是自动加入当前创建的群作为第一个成员。
    * @return 操作的UTC时间（秒）
    */
   public static long createGroup(final String _groupName, final IMMyself.OnActionResultListener _listener){
      long t = System.currentTimeMillis() / 1000;
      do{
         // This check needs both a logged-in session and an initialized group module, which is
         // stricter than the flag-only check in addMemeber.
         if(! IMMyselfGroup.isInitialized()){
            sLastError = "group module not initialized yet.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // Creation is refused as soon as getMyOwnGroupIDList holds one group, so a second owned
         // group cannot be created through this method.
         if(IMMyselfGroup.getMyOwnGroupIDList().size() > 0){
            sLastError = "You have already found a group.";
            final String error = sLastError;
            if(null != _listener){
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            }
            break;
         }
         // The name is the last local check; its failure text comes from InputValidator.
         if (! InputValidator.isValidGroupName(_groupName)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         //create group
         CreateGroupRequest request = new CreateGroupRequest();
         // RecvError passes the server's JSON error entity as text, or "Error code:" plus the ID
         // when there is no entity; for example, ID 42 with no entity gives "Error code:42". Every
         // other code is reported as "Network error".
         request.failureListener = new Packet.FailureListener() {
            @Override
            public void onCommonFailed(Packet.ErrorCode _code, long _errorID, JSONObject _errorEntity) {
               if (_listener != null) {
                  if (_code == Packet.ErrorCode.RecvError)
                     _listener.onFailure((_errorEntity != null)? _errorEntity.toString() : "Error code:" + _errorID);
                  else
                     _listener.onFailure("Network error");
               }
            }};
         request.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject _data) throws JSONException{
               // getLong throws JSONException if the reply has no teamid, and the exception leaves
               // onRecvEnd as its signature allows.
               long teamID = _data.getLong("teamid");
               TeamInfo teamInfo = TeamRegistry.getInstance().getTeam(teamID);
               // The registry entry for the new ID must still be a blank Default team, with no
               // member IDs and a member count of zero; anything else is logged and ends the
               // callback without telling the listener.
               if (teamInfo.teamType != TeamInfo.TeamType.Default){
                  EmojiTextLoader.logError();
                  return;
               }
               if (teamInfo.getMemberIds().size() != 0){
                  EmojiTextLoader.logError();
                  return;
               }
               if (teamInfo.getMemberCount() != 0){
                  EmojiTextLoader.logError();
                  return;
               }
               // The blank entry is turned into a group locally, with the creator as its only
               // member and as its creator, and is then saved and announced.
               teamInfo.teamType = TeamInfo.TeamType.Group;
               teamInfo.teamName = _groupName;
               teamInfo.getMemberIds().add(LoginSession.getInstance().getUserId());
               teamInfo.setCreatorId(LoginSession.getInstance().getUserId());
               teamInfo.save();
               // The notification name carries the team ID in decimal, not the hex group ID: team
               // 4660 posts "TeamUpdated:4660".
               NotificationCenter.getInstance().postEmpty("TeamUpdated:" + teamInfo.teamId);
               LoginSession.getInstance().addFriend(teamID);
               //获取群信息
               IMGroupInfo groupInfo = TeamRegistry.getInstance().getGroupInfo(teamID);
               // The group info built from the entry just saved must exist and list at least one
               // member; otherwise the listener is never told the result.
               if (groupInfo == null) {
                  EmojiTextLoader.logError();
                  return;
               }
               if (groupInfo.getMemberList().size() == 0) {
                  EmojiTextLoader.logError();
                  return;
               }
               // Success passes the group ID as read from the group info.
               if (_listener != null)
                  _listener.onSuccess(groupInfo.getGroupID());
            }};
         // The request asks the server for a Group type team with the given name; the local entry
         // is changed to match only after the reply.
         request.teamType = TeamInfo.TeamType.Group;
         request.teamName = _groupName;
         // enqueue returns before the reply arrives; the value returned below is the time of the
         // call.
         request.enqueue();
      }while (false);
      return t;
   }
   
   
   /**
    * 删除一个群。
    * \n 本类型接口为异步调用。
    * \n 需要注意的是，该操作需要客户自己是已经创建过当前的群ID才能够执行这个操作。
    * @return 操作的UTC时间（秒）
    */
   public static long deleteGroup(final String _groupID, final IMMyself.OnActionListener _listener){
      long t = System.currentTimeMillis() / 1000;
      do{
         if (! IMMyselfGroup.isInitialized()) {
            sLastError = "group module not initialized yet.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         if (! InputValidator.isValidGroupId(_groupID)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // Ownership is checked through isMyOwnGroup, which compares the team leader with the
         // session user ID and requires the group in the session's list; addMemeber uses
         // getMyOwnGroupIDList instead.
         if (! IMMyselfGroup.isMyOwnGroup(_groupID)) {
            sLastError = "It is not your own group";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // Here only a parsed ID of zero stops the call, with a log entry and no callback.
         long groupID = Codec.parseHexLong(_groupID);
         if (groupID == 0) {
            EmojiTextLoader.logError();
            break;
         }
         // Dismissal runs as a task whose listeners call the caller's listener directly when it
         // fails or ends.
         GroupDismissTask action = new GroupDismissTask();
         action.failListener = new ImAction.OnFailedListener() {
            @Override
            public void onActionFailed(String _error) {
               if (_listener != null)
                  _listener.onFailure(_error);
            }};
         action.doneEndListener = new ImAction.OnDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
               if (_listener != null)
                  _listener.onSuccess();
            }};
         action.groupId = groupID;
         action.start();
      }while (false);
      return t;
   }
   
   
   /**
    * 接口调用出错时，调用该接口会返回错误提示字符串。
    * @return 错误提示字符串
    */
   public static String getLastError(){
      // Returns whatever the latest failing call in this class stored, whichever method that was;
      // successful calls do not clear it.
      return sLastError;
   }
   
   
   /**
    * 当前登录用户的群组列表，而群组列表包括两种：自己创建的，和自己添加的群组（包括自己创建后添加群成员的群）
    * @return 群组列表
    */
   public static ArrayList getMyGroupList(){
      // Returns null, not an empty list, when the module is not ready; an empty list means the
      // user belongs to no group.
      if (! IMMyselfGroup.isInitialized()) {
         sLastError = "group module not initialized yet.";
         return null;
      }
      ArrayList groupList = new ArrayList();
      ArrayList<Long> teams = LoginSession.getInstance().getGroupIds();
      // Each numeric team ID becomes a lower-case hex string. A single zero ID discards the whole
      // result and returns null with the error "IMSDK Error".
      for (long teamId : teams) {
         if (teamId == 0) {
            EmojiTextLoader.logError();
            sLastError = "IMSDK Error";
            return null;
         }
         groupList.add(Long.toHexString(teamId));
      }
      return groupList;
   }

   
   /**
    * 当前登录用户自己创建的群组列表
    * @return 群组列表
    */
   public static ArrayList getMyOwnGroupIDList(){
      // Follows the same readiness rule as getMyGroupList: null, with the error set, when the
      // module is not ready.
      if (! IMMyselfGroup.isInitialized()) {
         sLastError = "group module not initialized yet.";
         return null;
      }
      ArrayList ownGroupList = new ArrayList();
      // Prints the session's group IDs to standard output on each call, and the filtered list
      // again before returning.
      System.out.println("IMPrivateMyself.getInstance().getGroupIDList():" + LoginSession.getInstance().getGroupIds());
      ArrayList<Long> teams = LoginSession.getInstance().getGroupIds();
      for (long teamId : teams) {
         if (teamId == 0) {
            EmojiTextLoader.logError();
            sLastError = "IMSDK Error";
            return null;
         }
         TeamInfo teamInfo = TeamRegistry.getInstance().getTeam(teamId);
         // Every listed team must be a Group; one entry of another type makes the whole method
         // return null rather than skipping that entry.
         if (teamInfo.teamType != TeamInfo.TeamType.Group) {
            EmojiTextLoader.logError();
            sLastError = "IMSDK Error";
            return null;
         }
         // A group counts as owned when its leader is the session user ID and its owner custom
         // user ID equals IMMyself.getCustomUserID(). A group that passes the first test but not
         // the second is logged and left out.
         if (teamInfo.leaderId == LoginSession.getInstance().getUserId()) {
            IMGroupInfo groupInfo = TeamRegistry.getInstance().getGroupInfo(teamId);
            if (! groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID())) {
               EmojiTextLoader.logError();
               continue;
            }
            ownGroupList.add(Long.toHexString(teamId));
         }
      }
      System.out.println("IMPrivateMyself.getInstance().getOwnGroupIDList():" + ownGroupList);
      // Returns an empty list when the user owns no group, which createGroup takes as leave to
      // create one.
      return ownGroupList;
   }
   
   
   /**
    * 检测传入的群组是否在当前用户的群组列表中
    */
   public static boolean isGroupInMyList(String _groupID){
      // Returns false both on failures and for groups the user is not in. Only the failures set
      // sLastError, so the result alone does not tell the two apart.
      boolean ret = false;
      do{
         if (! IMMyselfGroup.isInitialized()) {
            sLastError = "group module not initialized yet.";
            break;
         }
         if (! InputValidator.isValidGroupId(_groupID)) {
            sLastError = InputValidator.getLastError();
            break;
         }
         long groupID = Codec.parseHexLong(_groupID);
         // contains on the Long list boxes the parsed value and compares by value, not by
         // reference.
         ret = LoginSession.getInstance().getGroupIds().contains(groupID);
      }while (false);
      return ret;
   }

   
   /**
    * 检测当前是否已经初始化好了群组功能
    */
   public static boolean isInitialized(){
      // Both the login state and the group module flag must hold; several methods below check only
      // the group flag.
      return LoginSession.getInstance().isLoggedIn() && LoginSession.getInstance().isGroupInited();
   }
   
   
   /**
    * 检测当前传入的群组，是否是当前的用户所创建的有效性群组。
    */
   public static boolean isMyOwnGroup(final String _groupID){
      // Ownership here means the leader ID equals the session user ID and the group is in the
      // session's group list. Unlike getMyOwnGroupIDList, it neither compares owner custom user
      // IDs nor requires the Group type.
      boolean ret = false;
      do{
         if (! IMMyselfGroup.isInitialized()) {
            sLastError = "group module not initialized yet.";
            break;
         }
          if (! InputValidator.isValidGroupId(_groupID)) {
             sLastError = InputValidator.getLastError();
             break;
          }
         long groupID = Codec.parseHexLong(_groupID);
         TeamInfo teamInfo = TeamRegistry.getInstance().getTeam(groupID);
         // Prints the leader ID, and below it the session's group list, to standard output.
         System.out.println("teamInfo.mOwnerUID:" + teamInfo.leaderId);
         // A different leader ends the check with false and, unlike the failures above, leaves
         // sLastError as it was.
         if (teamInfo.leaderId != LoginSession.getInstance().getUserId()) {
            break;
         }
         System.out.println("IMPrivateMyself.getInstance().getGroupIDList():" + LoginSession.getInstance().getGroupIds());
         if (LoginSession.getInstance().getGroupIds().contains(groupID)) {
            ret = true;
         }
      }while (false);
      return ret;
   }
   
   
   /**
    * 退出群。
    * \n 本类型接口为异步调用。
    * \n 需要注意的是，该操作需要客户是已经加入了当前的群ID才能够执行这个操作。
    * @return 操作的UTC时间（秒）
    */
   public static long quitGroup(final String _groupID, final IMMyself.OnActionListener _listener){
      long t = System.currentTimeMillis() / 1000;
      do{
         if (! LoginSession.getInstance().isGroupInited()) {
            sLastError = "group module not initialized yet.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // From this check on, failures call onFailure at once, before quitGroup returns, instead
         // of posting it through the handler as the first check does.
         if (! InputValidator.isValidGroupId(_groupID)) {
            sLastError = InputValidator.getLastError();
            if (_listener != null)
               _listener.onFailure(sLastError);
            break;
         }
         // The owner of a group is refused here, so only non-owners leave through this call.
         if (getMyOwnGroupIDList().contains(_groupID)) {
            sLastError = "Couldn't quit your owner Group.";
            if (_listener != null)
               _listener.onFailure(sLastError);
            break;
         }
         // Membership is checked twice with the same error text: the group must be in the
         // session's list, and the current custom user ID must be in the group's member list.
         if (! getMyGroupList().contains(_groupID)) {
            sLastError = "It is not a group in my list.";
            if (_listener != null)
               _listener.onFailure(sLastError);
            break;
         }
         // The group info is looked up through IMSDKGroup by hex string, not through TeamRegistry
         // by number as in the other methods; a null result stops the call with no callback.
         IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(_groupID);
         if (groupInfo == null) {
            EmojiTextLoader.logError();
            break;
         }
         if (! groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
            sLastError = "It is not a group in my list.";
            if (_listener != null)
               _listener.onFailure(sLastError);
            break;
         }
         long groupID = Codec.parseHexLong(_groupID);
         if (groupID <= 0) {
            EmojiTextLoader.logError();
            break;
         }
         // Quitting is a member removal of the current user, done by the same task as addMemeber
         // and removeMember, with removing set and the user's own custom user ID as the member.
         GroupUserChangeTask action = new GroupUserChangeTask();
         action.failListener = new ImAction.OnFailedListener() {
            @Override
            public void onActionFailed(String _error) {
               if (_listener != null)
                  _listener.onFailure(_error);
            }};
         action.doneEndListener = new ImAction.OnDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
               if (_listener != null)
                  _listener.onSuccess();
            }};
         action.groupId = groupID;
         action.userCode = IMMyself.getCustomUserID();
         action.removing = true;
         action.start();
      }while (false);
      return t;
   }
   
   
   /**
    * 从群成员中删除一个群成员，该群组得是当前用户所创建的群组
    * \n 本类型接口为异步调用。
    * \n 不能删除自己。
    * @return 操作的UTC时间（秒）
    */
   public static long removeMember(final String _userCode, final String _groupID, final IMMyself.OnActionListener _listener){
      long t = System.currentTimeMillis() / 1000;
      do{
         if (! LoginSession.getInstance().isGroupInited()) {
            sLastError = "group module not initialized yet.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         if (! InputValidator.isValidCustomUserId(_userCode)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         if (! InputValidator.isValidGroupId(_groupID)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // The group must be one the user belongs to and also one the user owns; when both checks
         // fail, the first gives the more general error.
         if (! getMyGroupList().contains(_groupID)) {
            sLastError = "It is not a group in my list";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         if (! getMyOwnGroupIDList().contains(_groupID)) {
            sLastError = "It is not my own Group.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // A parsed ID of zero or below stops the call with a log entry only, as in addMemeber.
         long groupID = Codec.parseHexLong(_groupID);
         if (groupID <= 0) {
            EmojiTextLoader.logError();
            break;
         }
         IMGroupInfo groupInfo = TeamRegistry.getInstance().getGroupInfo(groupID);
         if (groupInfo.getMemberList().size() == 0) {
            EmojiTextLoader.logError();
            break;
         }
         // The member must appear in the group's member list before removal is requested.
         if (! groupInfo.getMemberList().contains(_userCode)) {
            sLastError = "The user is not a member of Group.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // Only the owner gets this far, so this refusal keeps the owner from removing itself from
         // its own group.
         if (_userCode.equals(IMMyself.getCustomUserID())) {
            sLastError = "Couldn't remove yourself.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         GroupUserChangeTask action = new GroupUserChangeTask();
         action.failListener = new ImAction.OnFailedListener() {
            @Override
            public void onActionFailed(String _error) {
               if (_listener != null)
                  _listener.onFailure(_error);
            }};
         action.doneEndListener = new ImAction.OnDoneEndListener() {
            @Override
            public void onActionDoneEnd() {
               if (_listener != null)
                  _listener.onSuccess();
            }};
         // Setting removing to true turns the shared member-change task into a removal of
         // _userCode.
         action.groupId = groupID;
         action.userCode = _userCode;
         action.removing = true;
         action.start();
      }while (false);
      return t;
   }
   
   
   /**
    * 向群内发送文本。
    * \n 本类型接口为异步调用。
    * @return 操作的UTC时间（秒）
    */
   public static long sendText(final String _content, final String _groupID, final IMMyself.OnActionListener _listener){
      long t = System.currentTimeMillis() / 1000;
      do{
         if (! LoginSession.getInstance().isGroupInited()) {
            sLastError = "group module not initialized yet.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // Text is checked before the group ID, so when both are invalid the reported error is the
         // text one.
         if (! InputValidator.isValidText(_content)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         if (! InputValidator.isValidGroupId(_groupID)) {
            sLastError = InputValidator.getLastError();
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // isGroupInMyList also returns false, without setting an error, for a group the user is
         // not in; this branch then sets its own message and prints the group list.
         if (!isGroupInMyList(_groupID)) {
            System.out.println(getMyGroupList());
            sLastError = "It is not a group in my list.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         // A parsed ID of zero stops the call with a log entry and no callback.
         long groupID = Codec.parseHexLong(_groupID);
         if (groupID == 0) {
            EmojiTextLoader.logError();
            break;
         }
         IMGroupInfo groupInfo = TeamRegistry.getInstance().getGroupInfo(groupID);
         // The session's group list and the group's member list are checked separately. When they
         // disagree, both member lists are printed and the same error as the list check is
         // reported.
         if (! groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
            TeamInfo teamInfo = TeamRegistry.getInstance().getTeam(groupID);
            System.out.println(teamInfo.getMemberIds());
            System.out.println(groupInfo.getMemberList());
            sLastError = "It is not a group in my list.";
            final String error = sLastError;
            if (_listener != null)
               AppContext.getHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     _listener.onFailure(error);
                  }});
            break;
         }
         TeamMessageRequest request = new TeamMessageRequest();
         // Errors map the same way as in createGroup: server errors pass their JSON text or error
         // code, and every other code becomes "Network error".
         request.failureListener = new Packet.FailureListener() {
            @Override
            public void onCommonFailed(Packet.ErrorCode _code, long _errorID, JSONObject _errorEntity) {
               if (_listener != null) {
                  if (_code == Packet.ErrorCode.RecvError)
                     _listener.onFailure((_errorEntity != null)? _errorEntity.toString() : "Error code:" + _errorID);
                  else
                     _listener.onFailure("Network error");
               }
            }};
         // Success is reported once the reply arrives; the reply's content is not read.
         request.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject _data) {
               if (_listener != null)
                  _listener.onSuccess();
            }};
         // Text is sent with the Normal message type, which receivers hand to onReceiveText.
         request.msgType = TeamChatMsg.MsgType.Normal;
         request.toTeamId = groupID;
         request.content = _content;
         // The message is queued, and the call returns its start time without waiting for the
         // send.
         request.enqueue();
      }while (false);
      return t;
   }
   
   
   /**
    * 设置群组用户状态改变（如群更名、群组成员更新、群成员被添加删除等）的事件回调对象。
    */
   public static void setOnGroupEventListener(OnGroupEventListener _listener){
      // Replaces any earlier listener; passing null makes the group event observers drop events
      // after their type check.
      sOnGroupEventListener = _listener;
   }

   
   /**
    * 设置接收共群消息的事件回调对象，可用于提示接收到消息。
    */
   public static void setOnGroupMessageListener(OnGroupMessageListener _listener){
      // Only one message listener is kept; null stops both text and custom messages from being
      // forwarded.
      sOnGroupMessageListener = _listener;
   }
   
   
   /**
    * Called by the notification observers after a message passes their checks. Group IDs arrive as
    * hex strings, times as the message's send time, and names, custom info and member lists are
    * read from the current group info.
    */
   public static interface OnGroupEventListener{
      
      /**
       * 群模块初始化好会收到该回调
       */
      void onInitialized();
      
      /**
       * 当前共群发生群名称改变。
       */
      void onGroupNameUpdated(String _groupName, String _groupID, long _sendTime);

      
      /**
       * 当前共群自定义SDKString内容改变。
       */
      void onCustomGroupInfoUpdated(String _info, String _groupID, long _sendTime);

      
      /**
       * 当前共群群成员更新。
       */
      void onGroupMemberUpdated(ArrayList _members, String _groupID, long _sendTime);
      
     
      /**
       * 被加入某群。
       */
      void onAddedToGroup(String _groupID, long _sendTime);
      
      
      /**
       * 被从某群移出。
       */
      void onRemovedFromGroup(String _groupID, String _adminCustomUserID, long _sendTime);
      
      
      /**
       * 群已被删除。
       */
      void onGroupDeletedByUser(String _groupID, String _adminCustomUserID, long _sendTime);
      
   }
   
   
   /**
    * Callbacks for group messages; both receive the message content unchanged, the hex group ID,
    * the sender's custom user ID and the send time.
    */
   public static interface OnGroupMessageListener{
      
      /**
       * 接收群发的消息
       */
      void onReceiveText(String _content, String _groupID, String _senderCustomUserID, long _sendTime);
      
      
      /**
       * 接收群发的自定义数据通道
       */
      void onReceiveCustomMessage(String _content, String _groupID, String _senderCustomUserID, long _sendTime);
   }
   
   
}
