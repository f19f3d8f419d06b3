/*
 * Maintains the illegal parameter values in the database through IllegalParamMapper and mirrors
 * each change into AuthorityConfig, so the in-memory list follows the table without a full reload.
 * getAll loads the whole table into AuthorityConfig; delete, update and add change one row and
 * then patch the list by value.
 */
package com.tormeria.gateway.service.Impl;

import com.alibaba.fastjson.JSON;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.gateway.config.AuthorityConfig;
import com.tormeria.gateway.dao.IllegalParamMapper;
import com.tormeria.gateway.dao.IllegalParamVo;
import com.tormeria.gateway.service.IllegalParamService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description illegal param implements interface
 */
@Service
public class IllegalParamServiceImpl implements IllegalParamService {

    private static final Logger log = LoggerFactory.getLogger(IllegalParamServiceImpl.class);

    @Autowired
    private IllegalParamMapper illegalParamMapper;

    @Autowired
    private AuthorityConfig authorityConfig;


    /**获取非法参数信息
     */
    @Override
    public void getAll() {
        // A mapper failure is only logged; putIllegalParam is then not called, so the in-memory
        // list is left as it was and the caller sees no error.
        try {
            List<String> all = illegalParamMapper.getAll();
            authorityConfig.putIllegalParam(all);
            log.info("完成非法参数初始化加载,共{}条记录", all.size());
        } catch (Exception e) {
            log.error("初始化非法参数配置失败,请检查相关数据表",e);
        }
    }

    /**
     * 删除符合条件当前数据
     *
     * @param id id
     */
    @Override
    public BaseResponse delete(Long id) {
        // The cached entry is identified by its stored value, so the row is read first; a null row
        // returns an error without touching the table or the cache.
        IllegalParamVo illegalParamVo = illegalParamMapper.getById(id);
        log.info("删除illegalParamVo==>{}", JSON.toJSONString(illegalParamVo));
        if (illegalParamVo == null) {
            return BaseResponse.error("数据不存在");
        }
        illegalParamMapper.delete(id);
        authorityConfig.delIllegalParam(illegalParamVo.getValue());
        return BaseResponse.success();
    }

    /**
     * 对于已存在的数据变更操作
     *
     * @param id        id
     * @param newValue newValue
     */
    @Override
    public BaseResponse update(Long id, String newValue) {
        IllegalParamVo illegalParamVo = illegalParamMapper.getById(id);
        log.info("变更illegalParamVo==>{}", JSON.toJSONString(illegalParamVo));
        if (illegalParamVo == null) {
            return BaseResponse.error("数据不存在");
        }
        illegalParamMapper.update(id, newValue);
        // The old value is dropped before the new one is added, so renaming A to B removes A and
        // adds B in memory.
        authorityConfig.delIllegalParam(illegalParamVo.getValue());
        authorityConfig.setIllegalParam(newValue);
        return BaseResponse.success();
    }

    /**
     * 根据value新增非法参数数据
     *
     * @param value value
     */
    @Override
    public BaseResponse add(String value) {
    	//是否已有
        IllegalParamVo illegalParamVo = illegalParamMapper.getByValue(value);
    	// Duplicates are checked by an exact value lookup; an existing value returns an error and
    	// nothing is inserted.
    	if(illegalParamVo == null) {
	        illegalParamVo = new IllegalParamVo();
	        illegalParamVo.setValue(value);
	        illegalParamMapper.insert(illegalParamVo);
	        authorityConfig.setIllegalParam(value);
	        return BaseResponse.success();
    	}
    	return BaseResponse.error("已有数据,请勿重复添加!");
    }

}
