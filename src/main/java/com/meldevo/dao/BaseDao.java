package com.meldevo.dao;

// 数据存取基类
class BaseDao {
	
}
