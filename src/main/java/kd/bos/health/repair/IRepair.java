package kd.bos.health.repair;

import java.util.Map;

/**
 * 元数据修复接口
 */
public interface IRepair {

	/**
	 * 修复
	 */
	void repair(Map<String, Object> data);
}
