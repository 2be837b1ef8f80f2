// Stand-in for the Kingdee Cosmic platform (kd.bos): the bills of a conversion, by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void add(String entityKey, DynamicObject dataEntity) {
        List<ExtendedDataEntity> list = entities.computeIfAbsent(entityKey, k -> new ArrayList<>());
        list.add(new ExtendedDataEntity(dataEntity, list.size()));
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
