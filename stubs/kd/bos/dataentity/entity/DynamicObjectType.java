// Stand-in of the host platform: the type of a row, naming its entity.
package kd.bos.dataentity.entity;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }
}
