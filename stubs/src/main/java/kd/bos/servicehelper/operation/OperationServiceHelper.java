// Stand-in for the Kingdee Cosmic platform (kd.bos): runs an operation on bills: the plug-ins registered for the
// entity and operation in the platform's order, the validators, and the operation's own effect (save and iscsave store,
// submit sets billstatus B, audit C, unaudit A, delete removes; rowclose/rowunclose set the rows' entrystatus B/A).
// A bill refused by a validator is not operated; an exception rolls the store back and fails the operation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = DataStore.get(entityNumber, id);
            if (bill == null) {
                result.getAllErrorInfo().add(new OperateErrorInfo(id, "data not found: " + id));
            } else {
                bills.add(bill);
            }
        }
        return run(operationKey, entityNumber, bills, option, result);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            bills.add(bill);
        }
        return run(operationKey, entityNumber, bills, option, new OperationResult());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids) {
        return executeOperate(operationKey, entityNumber, ids, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    private static OperationResult run(String operationKey, String entityNumber, List<DynamicObject> bills,
            OperateOption option, OperationResult result) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = PlugInRegistry.create(entityNumber + "." + operationKey);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setContext(EntityMetadataCache.getDataEntityType(entityNumber), operationKey, opt, result);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(addValidators));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // an operation on rows (rowclose, rowunclose) hands over the rows of materialentry: those named in the
            // option variable "entryIds" (comma separated), else all; the row's bill is its parent
            for (DynamicObject obj : operationKey.startsWith("row") ? selectedRows(bill, opt) : List.of(bill)) {
                valid.add(new ExtendedDataEntity(obj, valid.size()));
            }
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setContext(entityNumber, operationKey, opt, valid.toArray(new ExtendedDataEntity[0]));
            validator.initialize();
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
                Set<String> refused = new LinkedHashSet<>();
                validator.getValidateResult().getAllErrorInfo().forEach(i -> refused.add(String.valueOf(i.getPkValue())));
                valid.removeIf(e -> refused.contains(String.valueOf(e.getBillPkId())));
            }
        }
        // An earlier error, such as an id with no stored bill, marks the result failed even when
        // other bills go on to be operated.
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        // The transaction is imitated with a store snapshot: a RuntimeException from a plug-in or
        // from the effect restores it and clears the success ids and bill numbers.
        Object snapshot = DataStore.snapshot();
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            DynamicObject[] data = before.getDataEntities();
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data)));
            applyEffect(operationKey, entityNumber, data);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data)));
            for (DynamicObject bill : data) {
                result.getSuccessPkIds().add(bill.getPkValue());
                result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
            }
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data)));
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            result.getSuccessPkIds().clear();
            result.getBillNos().clear();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getAllErrorInfo().add(new OperateErrorInfo(null, e.getMessage()));
        }
        return result;
    }

    private static List<DynamicObject> selectedRows(DynamicObject bill, OperateOption opt) {
        String ids = opt.getVariableValue("entryIds");
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
            if (ids == null || Arrays.asList(ids.split(",")).contains(row.getString("id"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static void applyEffect(String operationKey, String entityNumber, DynamicObject[] bills) {
        String status = null;
        switch (operationKey) {
            case "save":
            case "iscsave":
                for (DynamicObject bill : bills) {
                    // a blank bill number comes from the entity's code rule, when one is enabled (bos_coderule)
                    if (StringUtils.isBlank(bill.getString("billno")) && QueryServiceHelper.exists("bos_coderule",
                            new QFilter("entity", "=", entityNumber).and("enable", "=", true).toArray())) {
                        bill.set("billno", CodeRuleServiceHelper.readNumber(entityNumber, bill, null));
                        DataStore.save(new DynamicObject[] {bill});
                    }
                }
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "rowclose":
            case "rowunclose":
                Set<DynamicObject> parents = new LinkedHashSet<>();
                for (DynamicObject row : bills) {
                    row.set("entrystatus", "rowclose".equals(operationKey) ? "B" : "A");
                    parents.add((DynamicObject) row.getParent());
                }
                DataStore.save(parents.toArray(new DynamicObject[0]));
                return;
            case "delete":
                for (DynamicObject bill : bills) {
                    DataStore.remove(entityNumber, bill.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject bill : bills) {
            if (status != null) {
                bill.set("billstatus", status);
            }
        }
        DataStore.save(bills);
    }
}
