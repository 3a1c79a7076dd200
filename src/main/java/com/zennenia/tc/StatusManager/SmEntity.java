package com.zennenia.tc.StatusManager;

import java.util.List;

/**
 * Класс - неизменяемое представление состояния.
 */
public class SmEntity {

    /**
     * Тип объекта.
     */
    private final String type;
    
    /**
     * Идентификатор объекта.
     */
    private final String id;
    
    /**
     * Тип родительского объекта.
     */
    private final String parentType;

    /**
     * Идентификатор родительского объекта.
     */
    private final String parentId;

    /**
     * Локализованное название объекта.
     */
    private final String name;

    /**
     * Состояние объекта.
     */
    private final SmStatus status;

    /**
     * Список параметров.
     */
    private final List<SmParam> params;

    /**
     * Кэш версии объекта без полей params.
     */
    private SmEntity overviewVersion;
    
    /**
     * Конструктор.
     *
     * @param type     тип объекта
     * @param id       идентификатор объекта
     * @param parentType тип родительского объекта
     * @param parentId идентификатор родительского объекта
     * @param name        локализованное название объекта
     * @param status   состояние объекта
     * @param params   список параметров
     */
    SmEntity(String type, String id, String parentType, String parentId, String name, SmStatus status, List<SmParam> params) {
        this.type = type;
        this.id = id;
        this.parentType = parentType;
        this.parentId = parentId;
        this.name = name;
        this.status = status;
        this.params = params;
        this.overviewVersion = null;
    }

    /**
     * Получение типа объекта
     *
     * @return тип объекта
     */
    public String getType() {
        return type;
    }

    /**
     * Получение идентификатора объекта.
     *
     * @return идентификатор объекта
     */
    public String getId() {
        return id;
    }

    /**
     * Получение типа родительского объекта.
     *
     * @return тип родительского объекта
     */
    public String getParentType() {
        return parentType;
    }

    /**
     * Получение идентификатора родительского объекта.
     *
     * @return идентификатор родительского объекта
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Получение локализованного названия объекта.
     *
     * @return локализованное название объекта
     */
    public String getName() {
        return name;
    }

    /**
     * Получение состояния объекта.
     *
     * @return состояние объекта
     */
    public SmStatus getStatus() {
        return status;
    }

    /**
     * Получение количества параметров объекта.
     *
     * @return количество параметров объекта
     */
    public int getParamCount() {
        // A null params list counts as zero parameters.
        return params == null ? 0 : params.size();
    }

    /**
     * Получение параметра по индексу.
     *
     * @param idx индекс параметра
     * @return параметр
     */
    public SmParam getParam(int idx) {
        // With params present, an out-of-range index throws rather than returning null.
        return params == null ? null : params.get(idx);
    }

    /**
     * Получение параметра по типу
     *
     * @param type тип параметра
     * @return параметр
     */
    public SmParam getParam(String type) {
        if (params != null) {
            for (SmParam param : params) {
                // Null entries in the list are skipped while searching by type.
                if (param != null && param.getType().equals(type)) {
                    return param;
                }
            }
        }
        return null;
    }

    /**
     * Получение версии данного объекта без полей params.
     *
     * @return версия данного объекта без полей params
     */
    public SmEntity getOverviewVersion() {
        // The overview version is built lazily and cached once, so repeated calls return the same
        // instance.
        if (overviewVersion != null) {
            return overviewVersion;
        } else {
            if (params == null || params.size() < 1) {
                // With no params the entity already equals its overview, so it returns itself and
                // caches nothing.
                return this;
            } else {
                overviewVersion = new SmEntity(type, id, parentType, parentId, name, status, null);
                return overviewVersion;
            }
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof SmEntity)) return false;
        SmEntity objImpl = (SmEntity)obj;
        // Null params and non-null params never compare equal, even when the list is empty; this
        // is how a full entity differs from its overview version.
        if (params == null && objImpl.params != null) return false;
        if (params != null && objImpl.params == null) return false;
        if (params != null && objImpl.params != null && !params.equals(objImpl.params))
            return false;
        // Every string field is dereferenced, so equals throws if any of them is null. The status
        // enum is compared by identity.
        return type.equals(objImpl.type) && id.equals(objImpl.id) && parentType.equals(objImpl.parentType) && parentId.equals(objImpl.parentId)
                && name.equals(objImpl.name) && status == objImpl.status;
    }

    @Override
    public int hashCode() {
        // The hash uses only type and id, which stay stable across status or param changes and
        // agree with equals.
        return type.hashCode() ^ id.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SmEntity[");
        sb.append("type").append("=").append(type);
        sb.append(",").append("id").append("=").append(id);
        sb.append(",").append("parentType").append("=").append(parentType);
        sb.append(",").append("parentId").append("=").append(parentId);
        sb.append(",").append("name").append("=").append(name);
        sb.append(",").append("status").append("=").append(status);
        if (params != null) {
            sb.append(",").append("params").append("=[");
            for (int i = 0; i < params.size(); ++i) {
                if (i != 0) sb.append(",");
                sb.append(params.get(i).toString());
            }
            sb.append("]");
        }
        sb.append("]");
        return sb.toString();
    }
}
