package com.dravevo.core.model;

/**
 * A JavaScript interface the host adds to every page of a TabFragment, under objName.
 */
public class XCloudJsModel {
    private final Object object;
    private final String objName;

    public XCloudJsModel(Object object, String objName) {
        this.object = object;
        this.objName = objName;
    }

    public Object getObject() {
        return object;
    }

    public String getObjName() {
        return objName;
    }
}
