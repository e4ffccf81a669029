/*
 * Wraps an ORMLite Dao for Messages rows so that callers can insert, delete, update and query
 * without handling SQLException. Each method catches the exception, prints its stack trace and
 * returns a default instead of throwing. The constructor fetches the Dao from DataBaseHelper, and
 * every method works through that one dao field. Topic queries either reverse the fetched list or
 * sort by id descending. The paged variants combine that sort with offset and limit, so a page is
 * counted from the newest row.
 */
package com.meldevo.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.meldevo.model.Messages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

// 消息存储类
public class MessageDao extends BaseDao {
  /**
   * Obtained once in the constructor and read by every method below; it stays null if the helper
   * throws.
   */
  Dao<Messages, Integer> dao;
	/**
	 * Builder of getMsgByTopicAndClient, made again on each call so nothing carries over.
	 */
	QueryBuilder<Messages, Integer> qb;
	
	public MessageDao(Context context) {
        DataBaseHelper helper = DataBaseHelper.getHelper(context);
        try {
        	// On SQLException both dao and qb remain null, and the error is only printed.
        	dao = helper.getMessagesDao();
        	qb = dao.queryBuilder();
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	// 打印日志
	public static void L(String msg){
		// Written at error priority under the tag "MessageDao", whatever the message content.
		Log.e("MessageDao", msg);
	}

	/**
	 * 插入一条语音消息
	 * @param msg
	 */
	public void add(Messages msg){
        try {
        	// Inserts a new row; the log line runs only if the insert did not throw.
        	dao.create(msg);
        	L("保存成功:" + msg.toString());
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 插入一些语音消息
	 * @param msg
	 */
	public void add(Collection<Messages> msg){
        try {
        	// Inserts each element of the collection, and nothing is logged on success.
        	dao.create(msg);
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 根据消息，删除该消息
	 * @param msg
	 */
	public void delMsg(Messages msg){
		try{
			// ORMLite deletes the row whose id matches the id held in msg.
			dao.delete(msg);
    	L("已删除消息:" + msg.getContent());
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 批量删除消息
	 * @param msg
	 */
	public void delMsgs(Collection<Messages> msg){
		try{
			dao.delete(msg);
    	// The count is the size of the collection passed in, not the number of rows the delete
    	// reported.
    	L("已清除:" + msg.size() + "条消息");
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据主键删除某条消息
	 * @param id
	 */
	public void delMsgById(Integer id){
		try{
			dao.deleteById(id);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新一条消息
	 * @param msg
	 */
	public void update(Messages msg){
		try{
			dao.update(msg);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询所有Msg
	 * @return
	 */
	public List<Messages> query(){
		List<Messages> messages = new ArrayList<>();
		try{
			// On failure the empty list created above is returned, so this method does not return
			// null.
			messages = dao.queryForAll();
			System.out.println("查询的数据大小为：" + messages.size());
		}catch(SQLException e){
			e.printStackTrace();
		}
		return messages;
	}
	
	/**
	 * 根据ID查询一条数据
	 * @param id
	 * @return
	 */
	public Messages queryById(Integer id){
		Messages message = null;
		try{
			message = dao.queryForId(id);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * 根据话题查询消息
	 * @param topic
	 * @return List<Messages>
	 */
	public List<Messages> getMsgByTopic(String topic){
		List<Messages> list = new ArrayList<>();
		try {
			list = dao.queryBuilder().where().eq("topic", topic).query();
			// No orderBy is set, so this reverses whatever order the database returned.
			Collections.reverse(list);
			L("查询到：" + list.size() + "条消息");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 分页查询消息，根据话题查询消息
	 * @param topic
	 * @param offset
	 * @param limit
	 * @return
	 */
	public List<Messages> getMsgByTopicAndPage(String topic, Long offset, Long limit){
		List<Messages> list = new ArrayList<>();
		QueryBuilder<Messages, Integer> queryBuilder = dao.queryBuilder();
        try {
        	queryBuilder.offset(offset);
        	queryBuilder.limit(limit);
    		// Sorting by id descending before applying offset and limit makes offset count from
    		// the newest row: with ids 1 to 50, offset 0 and limit 20 fetch ids 50 down to 31.
    		queryBuilder.orderBy("id", false);
    		list  = queryBuilder.where().eq("topic", topic).query();
    		L("查询到：" + list.size() + "条消息");
    		// Reversing puts the page oldest first, so that example returns ids 31 to 50, and
    		// offset 20 returns ids 11 to 30.
    		Collections.reverse(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * 根据客户端ID查询这些消息
	 * @param clientId
	 * @return
	 */
	public List<Messages>getMsgByClientId(String clientId){
		// Starts as null rather than an empty list, so a failed query returns null to the caller.
		List<Messages> list = null;
		try {
			list = dao.queryBuilder().where().eq("clientId", clientId).query();
			L("查询到：" + list.size() + "条消息");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	// 查询两个客户端之间互发的消息
	public List<Messages> getMsgByTopicAndClient(String topicType, String topic, String clientId){
		List<Messages> list = new ArrayList<>();
		qb = dao.queryBuilder();
		Where<Messages, Integer> where = qb.where();
		// Matches rows where topic equals topicType+topic and clientId equals clientId, or topic
		// equals topicType+clientId and clientId equals topic; for example, topicType "t/", topic
		// "B" and clientId "A" match rows (topic "t/B", clientId "A") and (topic "t/A", clientId
		// "B").
		try {
			where.or(
		           where.and(where.eq("topic", topicType + topic), where.eq("clientId", clientId)),
		           where.and(where.eq("topic", topicType + clientId), where.eq("clientId", topic))
			);
			// Newest first by id.
			qb.orderBy("id", false);
			PreparedQuery<Messages> preparedQuery = qb.prepare();
		    // Unlike getMsgByTopic, the list is not reversed, so it stays newest first.
		    list = dao.query(preparedQuery);
		    L("混合查询出的数据大小：" + list.size());
		}catch(SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Paged form of getMsgByTopicAndClient with the same two-way condition; offset 0 and limit 20
	 * return the 20 newest matching rows.
	 */
	public List<Messages> getMsgByTopicAndClientPage(String topicType, String topic, String clientId, Long offset, Long limit){
		List<Messages> list = new ArrayList<Messages>();
		QueryBuilder<Messages, Integer> queryBuilder = dao.queryBuilder();		
		Where<Messages, Integer> where = queryBuilder.where();
		try {
			// Offset and limit apply after the descending id sort, so offset counts from the
			// newest matching row.
			queryBuilder.offset(offset);
			queryBuilder.limit(limit);
			queryBuilder.orderBy("id", false);
			where.or(
		           where.and(where.eq("topic", topicType + topic), where.eq("clientId", clientId)),
		           where.and(where.eq("topic", topicType + clientId), where.eq("clientId", topic))
			);
			PreparedQuery<Messages> preparedQuery = queryBuilder.prepare();
			// Not reversed, so the page stays newest first, unlike getMsgByTopicAndPage.
			list = dao.query(preparedQuery);
			L("混合查询出的数据大小：" + list.size());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
}
