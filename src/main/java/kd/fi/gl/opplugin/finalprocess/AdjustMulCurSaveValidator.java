/*
 * Checks an exchange-adjustment scheme on save when its organisation and book type have enabled
 * local currencies. Each entity runs three checks in turn. They cover the currency numbers chosen
 * in "mulcuradjust", the group-report rate in specified-rate mode, and the "locentry" currency
 * entries. Every check adds its own error and returns early, so one entity can collect several
 * messages. Finally, target currencies in the entries are cleared when they do not apply. This
 * clearing changes the entity even when errors were recorded.
 */
package kd.fi.gl.opplugin.finalprocess;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.enums.ConversionMethod;
import kd.fi.gl.constant.GLField;

/**
 * 多本位币调汇校验器
 */
public class AdjustMulCurSaveValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		// Each entity is validated independently.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject adjustDyn = dataEntity.getDataEntity();
			long orgId = adjustDyn.getLong("org_id");
			long bookTypeId = adjustDyn.getLong("bookstype_id");
			
			// With no enabled configs the entity skips every check and also the clearing of target
			// currencies.
			Collection<LocalCurrencyConfigVO> localCurConfigs = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
			// 不存在启用的多本币，直接通过参数校验
			if (localCurConfigs.isEmpty()) {
				continue;
			}
			// All three checks run regardless of earlier failures.
			fieldValueValidate(dataEntity, localCurConfigs);
			groupCurrencyRateValidate(dataEntity, localCurConfigs);
			designatedCurValidate(dataEntity, localCurConfigs);
			
			// Runs last so the checks above still see the user's target currencies.
			clearTarCur(dataEntity);
		}
	}
	
	/**
	 * “多本位币参与调汇”字段所选的本位币需是已启用的
	 * 
	 * @param dataEntity 当前实体
	 * @param localCurConfigs 启用的多本位币配置
	 */
	private void fieldValueValidate(ExtendedDataEntity dataEntity, Collection<LocalCurrencyConfigVO> localCurConfigs) {
		DynamicObject adjustDyn = dataEntity.getDataEntity();
		// 启用的多本位币号集合
		Set<String> mulCurNumSet = localCurConfigs.stream().map(LocalCurrencyConfigVO::getNumber).collect(Collectors.toSet());
		// 多本位币参与调汇
		String mulCurChoose = adjustDyn.getString("mulcuradjust");
		if (StringUtils.isNotBlank(mulCurChoose)) {
			Set<String> splitSet = new HashSet<>();
			// The field holds comma-separated currency-config numbers; "A,,B" becomes {A, B} once
			// blanks are dropped, and duplicates collapse.
			Collections.addAll(splitSet, mulCurChoose.split(","));
			splitSet.removeIf(StringUtils::isBlank);
			for (String s : splitSet) {
				// Only the first unknown number is reported.
				if (!mulCurNumSet.contains(s)) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("“多本位币参与调汇”选项存在“未启用”的本位币类型，方案无法保存。", "AdjustMulCurSaveValidator_1", "fi-gl-opplugin"));
					return;
				}
			}
		}
	}
	
	/**
	 * 验证：
	 * 1、存在多币别调汇时，目标币种不能为本位币范围以外的币种；
	 * 2、存在多币别调汇时，需要根据调汇本位币指定原币到目标币的汇率；
	 * 
	 * @param dataEntity dataEntity
	 * @param localCurConfigs localCurConfigs
	 */
	private void designatedCurValidate(ExtendedDataEntity dataEntity, Collection<LocalCurrencyConfigVO> localCurConfigs) {
		// 获取参与调汇数据
		DynamicObject adjustDyn = dataEntity.getDataEntity();
		String mulCurChoose = adjustDyn.getString("mulcuradjust");
		// 参与调汇的多本位币号集合
		Set<String> mulCurItems = new HashSet<>();
		if (StringUtils.isNotBlank(mulCurChoose)) {
			Collections.addAll(mulCurItems, mulCurChoose.split(","));
			mulCurItems.removeIf(StringUtils::isBlank);
		}
		long orgId = adjustDyn.getLong("org_id");
		long booksType = adjustDyn.getLong("bookstype_id");
		// 当前参与调汇的币别
		Set<Long> mulCurIds = new HashSet<>();
		for (LocalCurrencyConfigVO config : localCurConfigs) {
			if (mulCurItems.contains(config.getNumber())) {
				// Chosen numbers are turned into currency ids through the config for this
				// organisation and book type.
				mulCurIds.add(config.getCurrencyId(orgId, booksType));
			}
		}
		AccountBookInfo bookInfo = new AccountBookInfo(orgId, booksType);
		long baseCurrencyId = bookInfo.getBaseCurrencyId();
		// 如果勾选了多币别则进行校验
		if ("2".equals(adjustDyn.getString("setcuruencygroup"))) {
			// 收集“原币-目标币”的对应关系
			Map<Long, Set<Long>> oriCurIds = new HashMap<>();
			// 币别设置分录
			DynamicObjectCollection setCurEntry = adjustDyn.getDynamicObjectCollection("locentry");
			// 指定汇率时，除了强制将本位币作为目标币，需保证原币到本位币是可调汇的，还需要保证所有原币到所有目标币的汇率都是存在的
			if ("2".equals(adjustDyn.getString("adjuststyle"))) {
				// 判断集团本位币的折算方式是否为“本位币计算”，如果是，则移除列表到集团本位币的映射
				localCurConfigs.forEach(localCurConfig -> {
					if ("GrpLocalCurrency".equals(localCurConfig.getNumber())
							&& ConversionMethod.BASE == localCurConfig.getConversionMethod(orgId, booksType)) {
						// A group local currency converted by the base method is not required as a
						// target currency.
						mulCurIds.remove(localCurConfig.getCurrencyId(orgId, booksType));
					}
				});
				// When no participating currency remains, the target-range check is skipped.
				if (CollectionUtils.isNotEmpty(mulCurIds)) {
					// 强制将本位币作为目标币之一
					mulCurIds.add(baseCurrencyId);
					// 期末调汇不能指定目标币为本位币范围外的币别
					Optional<DynamicObject> first = setCurEntry.stream().filter(curDyn -> !mulCurIds.contains(curDyn.getLong(GLField.id_("tarcur")))).findFirst();
					if (first.isPresent() && CollectionUtils.isNotEmpty(mulCurIds)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("“目标币”不在期末调汇方案对应“会计账簿”和“核算体系”的本位币范围内。", "AdjustMulCurSaveValidator_2", "fi-gl-opplugin"));
						return;
					}
				}
				for (DynamicObject curDyn : setCurEntry) {
					Long locCurId = curDyn.getLong(GLField.id_("loccurrency"));
					// Builds a map from origin currency to its set of target currencies; repeated
					// pairs collapse.
					Set<Long> mulCur = oriCurIds.getOrDefault(locCurId, new HashSet<>());
					long tarCurId = curDyn.getLong(GLField.id_("tarcur"));
					mulCur.add(curDyn.getLong(GLField.id_("tarcur")));
					oriCurIds.put(locCurId, mulCur);
					// 目标币不能与原币币别相同
					if (locCurId == tarCurId) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("存在“原币”币别与“目标币”币别相同的组合，方案无法保存。", "AdjustMulCurSaveValidator_6", "fi-gl-opplugin"));
						return;
					}
				}
				// 强制将本位币作为目标币之一
				mulCurIds.add(baseCurrencyId);
				// 校验原币对应目标币是否齐全
				this.checkOriCurToTarCur(dataEntity, oriCurIds, mulCurIds, baseCurrencyId);
				// 是选择原币的时候要进行查重，不能有重复的币别，并且不能指定本位币为原币
			} else {
				// Origin mode: a set smaller than the entry count reveals duplicates, e.g. three
				// entries with origins U, U, H give a set size of 2.
				Set<Long> collect = setCurEntry.stream().map(dynamicObject -> dynamicObject.getLong(GLField.id_("loccurrency"))).collect(Collectors.toSet());
				if (collect.size() != setCurEntry.size()) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("存在重复“原币”币别，方案无法保存。", "AdjustMulCurSaveValidator_4", "fi-gl-opplugin"));
				}
				// The base currency as an origin is rejected only when no local currency
				// participates.
				if (collect.contains(baseCurrencyId) && mulCurIds.isEmpty()) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("不能指定“账簿本位币”作为“原币”，方案无法保存。", "AdjustMulCurSaveValidator_5", "fi-gl-opplugin"));
				}
			}
		}
	}
	
	/**
	 * 未选择多本位币参与调汇或不按指定汇率调汇时，清空目标币
	 * 
	 * @param dataEntity dataEntity
	 */
	private void clearTarCur(ExtendedDataEntity dataEntity) {
		// 获取参与调汇数据
		DynamicObject adjustDyn = dataEntity.getDataEntity();
		String mulCurChoose = adjustDyn.getString("mulcuradjust");
		// Clears targets when no local currency participates or when the style is not the
		// specified-rate mode.
		if (StringUtils.isBlank(mulCurChoose) || !"2".equals(adjustDyn.getString("adjuststyle"))) {
			adjustDyn.getDynamicObjectCollection("locentry").forEach(dynamicObject -> dynamicObject.set(
					"tarcur", null));
		}
	}
	
	
	/**
	 * 按指定汇率调汇时，当启用的多本位币中包含集团本位币，并且集团本位币折算方式是：本位币计算，需要设置集团报告币调汇汇率
	 */
	private void groupCurrencyRateValidate(ExtendedDataEntity dataEntity, Collection<LocalCurrencyConfigVO> localCurConfigs){
		//获取当前核算主体、会计账簿
		DynamicObject adjustDyn = dataEntity.getDataEntity();
		//调汇方式
		if ("2".equals(adjustDyn.getString("adjuststyle"))){
			long orgId = adjustDyn.getLong("org_id");
			long bookTypeId = adjustDyn.getLong("bookstype_id");
			//判断启用的本位币中是否包含折算方式为“本位币计算”的集团本位币
			for (LocalCurrencyConfigVO localCurConfig : localCurConfigs){
				// The rate is read only when a base-method group currency is enabled. A null rate
				// returns at once, while a zero or negative rate reports and the loop goes on.
				if ("GrpLocalCurrency".equals(localCurConfig.getNumber()) && ConversionMethod.BASE == localCurConfig.getConversionMethod(orgId, bookTypeId)) {
					//必须有值，且值必须大于0
					BigDecimal grpLocalCurrencyRate = adjustDyn.getBigDecimal("grpcurrencyrate");
					if (Objects.isNull(grpLocalCurrencyRate)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("按“指定汇率”调汇时，当“多本位币参与调汇”勾选了集团本位币，并且集团本位币的折算方式为“本位币计算”时，需要填写“集团报告币调汇汇率”。", "AdjustMulCurSaveValidator_7", "fi-gl-opplugin"));
						return;
					} else if (grpLocalCurrencyRate.compareTo(BigDecimal.ZERO) <= 0) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("调汇方式为按指定汇率时，汇率字段的值需大于零","AdjustExchangeRateSaveValidator_6", "fi-gl-opplugin"));
					}
				}
			}
		}
	}

	/**
	 * 校验原币对应的目标币是否齐全
	 *
	 * @param dataEntity 当前实体
	 * @param oriToTarCurIdMap 原币到目标币的映射
	 * @param checkCurrencyIdSet 需要覆盖的币别集合
	 * @param baseCurrencyId 本位币
	 */
	private void checkOriCurToTarCur(ExtendedDataEntity dataEntity, Map<Long, Set<Long>> oriToTarCurIdMap, Set<Long> checkCurrencyIdSet, long baseCurrencyId) {
		// 缺失账簿汇率关系，封装原币-{目标1，目标2}作为后续的报错信息
		Map<Long, Set<Long>> lostCurrencyRelationMap = new HashMap<>(8);
		// For each origin, the required targets are the coverage set minus the origin itself and
		// minus its listed targets. Example: coverage {B, G}, origin U with target 0 gives temp
		// {B}, and the leftover {G} means U to G is missing.
		oriToTarCurIdMap.forEach((oriCurId, tarCurIds) -> {
			// 复制一份，不影响原值
			Set<Long> tempTarCurIds = new HashSet<>(tarCurIds);
			// 目标币为空（0L）时按本位币处理
			if (tarCurIds.contains(0L)) {
				tempTarCurIds.remove(0L);
				tempTarCurIds.add(baseCurrencyId);
			}
			Set<Long> tempCheckCurrencyIdSet = new HashSet<>(checkCurrencyIdSet);
			// An origin never needs a rate to itself.
			tempCheckCurrencyIdSet.remove(oriCurId);
			tempCheckCurrencyIdSet.removeAll(tempTarCurIds);
			// 如果验证Set被擦除后还有数据，说明没有完全覆盖到所有的可能性
			if (CollectionUtils.isNotEmpty(tempCheckCurrencyIdSet)) {
				lostCurrencyRelationMap.put(oriCurId, tempCheckCurrencyIdSet);
			}
		});
		// 后台校验不通过
		if (!lostCurrencyRelationMap.isEmpty()) {
			// 准备提示所需的币别
			Set<Long> currencyIdSet = new HashSet<>();
			// 缺少的所有原币
			currencyIdSet.addAll(lostCurrencyRelationMap.keySet());
			// 缺少的所有目标币
			currencyIdSet.addAll(lostCurrencyRelationMap.values()
					.stream().flatMap(Set::stream)
					.collect(Collectors.toSet()));
			// All names come from one query; an id not found prints as an empty name.
			Map<Long, String> currencyIdToNameMap = new HashMap<>(8);
			// 查找币别名称
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_currency",
					"id, name",
					new QFilter[]{new QFilter("id", "in", currencyIdSet.toArray())},
					null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					currencyIdToNameMap.put(row.getLong("id"), row.getString("name"));
				}
			}
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(ResManager.loadKDString("按“指定汇率”调汇时，需要根据调汇本位币指定”原币“到”目标币“的汇率。\n需要补充的币别：",
					"AdjustMulCurSaveValidator_8", "fi-gl-opplugin"));
			// Adds one origin-to-target phrase per missing pair, each followed by a separator.
			lostCurrencyRelationMap.forEach((oriCurId, tarCurIds) -> {
				for (Long tarCurId : tarCurIds) {
					//  原币到目标币，
					errorMessage.append(ResManager.loadKDString("“%1$s”到“%2$s”",
							"AdjustMulCurSaveValidator_9", "fi-gl-opplugin",
							currencyIdToNameMap.getOrDefault(oriCurId, ""),
							currencyIdToNameMap.getOrDefault(tarCurId, "")
					)).append("、");
				}
			});
			// 移除最后一个顿号
			errorMessage.deleteCharAt(errorMessage.length() - 1);
			// All missing pairs are reported in a single message.
			this.addErrorMessage(dataEntity, errorMessage.toString());
		}
	}
}
