/*
 * Stores and reads Users rows through an ORMLite Dao taken from DataBaseHelper in the constructor.
 * Each operation catches SQLException, prints it and returns quietly. Callers therefore see a
 * failure only as an empty list, a null result or an unchanged row. The showLog flag gates the log
 * lines in add, delUser and update.
 */
package com.meldevo.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.meldevo.model.Users;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// 用户存储 类
public class UsersDao extends BaseDao {
	/**
	 * When false, add, delUser and update skip their log lines; no method in this class changes
	 * it.
	 */
	private boolean showLog = true;
	private Dao<Users, Integer> dao;
	
	public UsersDao(Context context) {
        DataBaseHelper helper = DataBaseHelper.getHelper(context);
        try {
        	// If this throws, dao stays null and the error is only printed.
        	dao = helper.getUserDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	// 用户存储日志。
	public static void L(String msg){
		Log.e("UsersDao", msg);
	}
	
	/**
	 * 添加客户端一条用户数据
	 * @param user
	 */
	public void add(Users user){
		try{
			// createIfNotExists looks up the user's id first and inserts only when no row has that
			// id, so adding the same user twice leaves one row.
			dao.createIfNotExists(user);
			if(showLog)L("用户添加成功，用户id：" + user.getImUserId());
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加客户端的多条数据
	 * @param users
	 */
	public void add(Collection<Users> users){
		try{
			// Calls plain create for every element, without the existence check that the
			// single-user add performs.
			dao.create(users);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除指定一个用户
	 * @param user
	 */
	public void delUser(Users user){
		try{
			dao.delete(user);
			if(showLog)L("用户添加成功，用户id：" + user.getImUserId());
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除多个用户
	 * @param users
	 */
	public void delUsers(Collection<Users> users){
		try{
			dao.delete(users);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据主键id删除一个用户
	 * @param id
	 */
	public void delUserById(Integer id){
		try{
			dao.deleteById(id);
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * 根据起clientId删除数据
	 * @param clientId
	 */
	public void delUserByClientId(String clientId){
		DeleteBuilder<Users, Integer> deleteBuilder = null;
		try {
			deleteBuilder = dao.deleteBuilder();
			// Filters on the "id" column using the given string, and delete() then removes every
			// matching row.
			deleteBuilder.where().eq("id", clientId);
			deleteBuilder.delete();
			System.out.println("删除" + clientId + "成功");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新一个用户
	 * @param user
	 */
	public void update(Users user){
		try{
			dao.update(user);
			if(showLog)L("已更新用户：" + user.getImUserId());
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 通过id查找用户信息
	 * @param id
	 * @return
	 */
	public Users queryById(Integer id){
		Users users = null;
		try{
			users = dao.queryForId(id);
		}catch(SQLException e){
			e.printStackTrace();
		}
		return users;
	}
	
	/**
	 * 查找所有用户信息
	 * @return
	 */
	public List<Users> query(){
		List<Users> usersList = new ArrayList<>();
		try{
			usersList = dao.queryForAll();
		}catch(SQLException e){
			e.printStackTrace();
			// On SQLException this returns null instead of an empty list, while queryByClientId
			// returns the empty list on failure.
			return null;
		}
		return usersList;
	}
	
	/**
	 * 根据用户的唯一标识查找用户
	 * @param imUserId
	 * @return
	 */
	public List<Users> queryByClientId(String imUserId){
		List<Users> list = new ArrayList<>();
		try {
			// Compares the "id" column with imUserId; on failure the empty list created above is
			// returned.
			list = dao.queryBuilder().where().eq("id", imUserId).query();
			L("查询到：" + list.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
