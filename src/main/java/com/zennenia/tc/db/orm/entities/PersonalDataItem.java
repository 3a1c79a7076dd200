/*
 * Models one entry in a tree of departments and employees: fixed identity and contact fields, plus
 * a short bit set, flags, that records whether the entry is an employee, its access type, photo
 * and fired state, and whether it is a root. The constructor derives these bits from its arguments
 * and the id. The is-methods read them back through getFlag, and setFired, setPhotoAvailable and
 * setEmpType change them later. The static comparator, which compareTo also uses, orders items by
 * special id, then kind, then collated name, then id. equals compares every stored field, while
 * the hash is only the id.
 */
package com.zennenia.tc.db.orm.entities;

import com.zennenia.tc.Common;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

public class PersonalDataItem implements Comparable<PersonalDataItem> {
    
    /**
     * Only isSuperRoot tests this id. It is not one of the ids the constructor marks with
     * FLAG_ROOT (0 and -3), so an item with id -1 is a super root but isRoot returns false for it.
     */
    public static final int SUPER_ROOT_ID = -1;

    public final int id; //Id персонала или подразделения для сортировки
    public final int parentId; //Id родительского элемента (директории)
    public final String name; //Имя сотрудника или подразделения
    public final String number; //Таб номер сотрудника (для подразделения равен null)
    public final String position; //Должность (для подразделения равен null)
    public final ArrayList<CodeKey> keys;  //Ключи связанные с пропуском (для подразделения равен null)
    public final String email; //Почта сотрудника (для подразделения равен null)
    public final boolean userEnabled; //Доступ в систему администрирования для сотрудника
    public final boolean isGlobal; //Глобавльная запись (доступно только для чтения)

    /**
     * Holds a combination of the FLAG_ constants below. The highest single bit is 0x1000, so every
     * mask fits in a short. The bits are read through getFlag and changed by the constructor,
     * setFlag and setEmpType.
     */
    protected short flags = 0;
    /**
     * No code in this class assigns it, so it stays null unless a subclass or same-package code
     * sets it; equals still compares it.
     */
    protected Date expTime; //Срок действия карты/PIN кода
    protected static final short FLAG_EMP = 0x1; //Признак Сотрудника
    protected static final short FLAG_FIRED = 0x2; //Уволенный сотрудник
    protected static final short FLAG_PHOTO = 0x4; //Наличие фото
    protected static final short FLAG_GUEST_DEP = 0x8; //Гостевое подразделение
    protected static final short FLAG_AUTO_OFFICIALDEP = 0x10; //Подразделение по умолчанию для неуполномоченных сотрудников
    protected static final short FLAG_AUTO_PERSONALDEP = 0x20; //Подразделение по умолчанию для уполномоченных сотрудников
    /**
     * This is the two-bit mask 0x10 | 0x20 = 0x30. getFlag returns true when either bit is set, so
     * isAutoDep covers both department kinds.
     */
    protected static final short FLAG_AUTO_DEP = FLAG_AUTO_OFFICIALDEP | FLAG_AUTO_PERSONALDEP; //Подразделение по умолчанию для неуполномоченных и уполномоченных сотрудников
    protected static final short FLAG_ROOT = 0x80; //Признак Корневого подразделения
    protected static final short FLAG_GUEST = 0x100; //Признак Гостя
    protected static final short FLAG_AUTO_PERSONAL = 0x200; //Признак авто уполномоченного сотрудника
    protected static final short FLAG_AUTO_OFFICIAL = 0x400; //Признак авто неуполномоченного сотрудника
    protected static final short FLAG_QR_CODE = 0x800; //Признак сотрудника по qr коду
    protected static final short FLAG_QR_CODE_DEP = 0x1000; //Признак подразделения до qr кода
    protected static final short FLAG_AUTO = FLAG_AUTO_OFFICIAL | FLAG_AUTO_PERSONAL; //Признаки авто сотрудника

    /**
     * Pairs raw key bytes with a description. Equality compares the byte contents rather than the
     * array reference, so ArrayList.equals on two separately built keys lists can match.
     */
    public static class CodeKey {

        public final byte[] key; //Ключ связанный с пропуском
        public final String description; //Тип/описание карты

        public CodeKey(byte[] key, String description) {
            this.key = key;
            this.description = description;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            CodeKey codeKey = (CodeKey) obj;
            return Arrays.equals(key, codeKey.key) && Objects.equals(description, codeKey.description);
        }

        @Override
        public int hashCode() {
            // Hashes only the key bytes. This stays consistent with equals, because two equal keys
            // always have equal byte contents.
            return Arrays.hashCode(key);
        }
    }

    public enum EmpType { //Типы сотрудников
        EMP,
        GUEST,
        AUTO_PERSONAL,
        AUTO_OFFICIAL,
        QR_CODE;

        /**
         * Matches a constant name ignoring case, so "guest" gives GUEST. An unknown value gives
         * null, and so does a null value, because equalsIgnoreCase returns false for null.
         */
        public static EmpType fromString(String value){
            for (EmpType type: EmpType.values()){
                if (type.name().equalsIgnoreCase(value)){
                    return type;
                }
            }
            return null;
        }

        public String toEmpString(){
            return Common.getStr("PersonalTab.PersonalEmpTypes.Object." + this.name());
        }
        public String toDepString(){
            return Common.getStr("PersonalTab.PersonalEmpTypes.Department." + this.name());
        }
    }

    /**
     * Keeps the same keys list reference that was passed in, so later changes to that list show
     * through this item and its equals.
     */
    public PersonalDataItem(int id, int parentId, String name, String number, String position, ArrayList<CodeKey> keys, boolean isEmp, EmpType type, boolean photoAvail, String email, boolean userEnabled, boolean isGlobal) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.number = number;
        this.position = position;
        this.keys = keys;
        this.email = email;
        this.userEnabled = userEnabled;
        this.isGlobal = isGlobal;
        // Type bits go to the employee set when isEmp is true and to the department set otherwise;
        // EMP sets no type bit. Example: isEmp true, GUEST, photoAvail true and id 5 give 0x1 |
        // 0x100 | 0x4 = 0x105. The same arguments with isEmp false give 0x8 | 0x4 = 0xC. Ids 0 and
        // -3 also get FLAG_ROOT (0x80).
        flags = (short) ((isEmp ? FLAG_EMP : 0)
                | (photoAvail ? FLAG_PHOTO : 0)
                | ((!isEmp && type == EmpType.GUEST) ? FLAG_GUEST_DEP : 0)
                | ((!isEmp && type == EmpType.AUTO_OFFICIAL) ? FLAG_AUTO_OFFICIALDEP : 0)
                | ((!isEmp && type == EmpType.AUTO_PERSONAL) ? FLAG_AUTO_PERSONALDEP : 0)
                | ((!isEmp && type == EmpType.QR_CODE) ? FLAG_QR_CODE_DEP : 0)
                | ((isEmp && (type == EmpType.GUEST)) ? FLAG_GUEST : 0)
                | ((isEmp && (type == EmpType.AUTO_OFFICIAL)) ? FLAG_AUTO_OFFICIAL : 0)
                | ((isEmp && (type == EmpType.AUTO_PERSONAL)) ? FLAG_AUTO_PERSONAL : 0)
                | ((isEmp && (type == EmpType.QR_CODE)) ? FLAG_QR_CODE : 0)
                | ((id == 0) ? FLAG_ROOT : 0)
                | ((id == -3) ? FLAG_ROOT : 0));
    }

    protected void setFlag(short iFlag, boolean bValue) {
        if (bValue) {
            flags |= iFlag;
        } else {
            flags &= ~iFlag;
        }
    }

    protected final boolean getFlag(short iFlag) {
        return (flags & iFlag) != 0;
    }

    public final void setFired(boolean bValue) { setFlag(FLAG_FIRED, bValue); }

    public final void setPhotoAvailable(boolean bValue) { setFlag(FLAG_PHOTO, bValue); }

    @Override
    public String toString() { return (isFired() ? FIRED_PREFIX : "") + getFormattedName(); }

    /**
     * Falls back when the name is null or empty: number "42" gives "(42)", and an empty or null
     * number gives "?".
     */
    private String getFormattedName() {
        if (name == null || name.isEmpty()) {
            if (number == null || number.isEmpty()) {
                return "?";
            } else {
                return "(" + number + ")";
            }
        }
        return name;
    }

    public final boolean isAccessObject() { return (isEmp() || isGuest() || isAuto()); }

    public final boolean isEmp() { return getFlag(FLAG_EMP); }

    public final boolean isPhotoAvailable() { return getFlag(FLAG_PHOTO); }

    public final boolean isFired() { return getFlag(FLAG_FIRED); }

    public final boolean isGuestDep() { return getFlag(FLAG_GUEST_DEP); }

    public final boolean isAutoPersonalDep() { return getFlag(FLAG_AUTO_PERSONALDEP); }

    public final boolean isAutoOfficialDep() { return getFlag(FLAG_AUTO_OFFICIALDEP); }

    public final boolean isAutoDep() { return getFlag(FLAG_AUTO_DEP); }

    public final boolean isAuto() { return getFlag(FLAG_AUTO); }

    public final boolean isAutoPersonal() { return getFlag(FLAG_AUTO_PERSONAL); }

    public final boolean isAutoOfficial() { return getFlag(FLAG_AUTO_OFFICIAL); }

    public final boolean isGuest() { return getFlag(FLAG_GUEST); }

    public final boolean isRoot() { return getFlag(FLAG_ROOT); }

    public final boolean isSuperRoot() { return id == SUPER_ROOT_ID; }

    public final boolean isQrCode() { return getFlag(FLAG_QR_CODE); }

    public final boolean isQrCodeDep() { return getFlag(FLAG_QR_CODE_DEP); }

    /**
     * Public and mutable, and left out of equals and hashCode, so changing it never affects
     * equality.
     */
    public boolean isGuestBinded = false;

    /**
     * Checks each employee/department bit pair in a fixed order: guest, auto personal, auto
     * official, then QR code. If more than one kind were set, the earliest wins; with none set, it
     * reports EMP.
     */
    public final EmpType getEmpType() { //Взвращаем тип сотрудника/подразделения
        if (getFlag(FLAG_GUEST) || getFlag(FLAG_GUEST_DEP)) {
            return EmpType.GUEST;
        }
        if (getFlag(FLAG_AUTO_PERSONAL) || getFlag(FLAG_AUTO_PERSONALDEP)) {
            return EmpType.AUTO_PERSONAL;
        }
        if (getFlag(FLAG_AUTO_OFFICIAL) || getFlag(FLAG_AUTO_OFFICIALDEP)) {
            return EmpType.AUTO_OFFICIAL;
        }
        if (getFlag(FLAG_QR_CODE) || getFlag(FLAG_QR_CODE_DEP)) {
            return EmpType.QR_CODE;
        }
        return EmpType.EMP; //Значение по умолчанию
    }

    /**
     * Does nothing for a null type or a root item, so roots keep the type bits they got at
     * construction. Otherwise it first clears all eight type bits, so an old type is never left
     * alongside the new one.
     */
    public final void setEmpType(EmpType type) {
        if (type == null || isRoot()){
            return;
        }
        flags &= ~FLAG_GUEST_DEP;
        flags &= ~FLAG_AUTO_OFFICIALDEP;
        flags &= ~FLAG_AUTO_PERSONALDEP;
        flags &= ~FLAG_GUEST;
        flags &= ~FLAG_AUTO_PERSONAL;
        flags &= ~FLAG_AUTO_OFFICIAL;
        flags &= ~FLAG_QR_CODE;
        flags &= ~FLAG_QR_CODE_DEP;

        // FLAG_EMP is not among the cleared bits, so this still gives the constructor's isEmp
        // choice. Passing EMP leaves no type bit set, which getEmpType reads back as EMP.
        boolean isEmp = isEmp();
        if (isEmp){
            switch (type){
                case GUEST -> flags |= FLAG_GUEST;
                case AUTO_PERSONAL -> flags |= FLAG_AUTO_PERSONAL;
                case AUTO_OFFICIAL -> flags |= FLAG_AUTO_OFFICIAL;
                case QR_CODE -> flags |= FLAG_QR_CODE;
            }
        } else {
            switch (type){
                case GUEST -> flags |= FLAG_GUEST_DEP;
                case AUTO_OFFICIAL -> flags |= FLAG_AUTO_OFFICIALDEP;
                case AUTO_PERSONAL -> flags |= FLAG_AUTO_PERSONALDEP;
                case QR_CODE -> flags |= FLAG_QR_CODE_DEP;
            }
        }
    }

    /**
     * An employee reports its parent's id as its department, and a department reports its own id.
     * For example, employee 12 under department 3 gives 3.
     */
    public final int getDepId() { return isEmp() ? parentId : id; }

    public final String getName() { return name; }

    @Override
    public int compareTo(PersonalDataItem o) {
        return comparator.compare(this, o);
    }

    private static final Collator collator = Collator.getInstance();
    public final static Comparator<PersonalDataItem> comparator = (lhs, rhs) -> {
        // Equal ids give 0 even when other fields differ, unlike equals.
        if (lhs == rhs || lhs.id == rhs.id){
            return 0;
        }
        // Id -3 sorts before everything, then id 0. For example, lhs id 0 against rhs id -3
        // returns 1, because the rhs -3 check runs before the lhs 0 check.
        if (lhs.id == -3){
            return -1;
        }
        if (rhs.id == -3){
            return 1;
        }
        if (lhs.id == 0){
            return -1;
        }
        if (rhs.id == 0){
            return 1;
        }
        if (!lhs.isEmp() && rhs.isEmp()) {
            return -1; //Директории размещаются выше остальных объектов
        }
        if (lhs.isEmp() && !rhs.isEmp()) {
            return 1; //Объекты размещаются ниже директорий
        }
        // Uses the default-locale Collator, so names sort in locale order. A null name sorts as
        // an empty name.
        int nameComparisonResult = collator.compare(Objects.toString(lhs.name, ""), Objects.toString(rhs.name, ""));
        if (nameComparisonResult != 0){
            return nameComparisonResult;
        }
        // Reached only with distinct ids and equal collated names, so it never returns 0. For
        // example, ids 4 and 9 with the same name give -1 when lhs is 4.
        return (lhs.id < rhs.id) ? -1 : 1; //Сортировка в зависимости от id
    };

    /**
     * Built once at class load from Common.getStr plus a trailing space; toString puts it before
     * the name of fired items.
     */
    public final static String FIRED_PREFIX = Common.getStr("PersonalDataItem.Fired.Prefix") + " ";

    @Override
    public boolean equals(Object o) {
        if (o == null){
            return false;
        }
        if (this == o){
            return true;
        }
        // Because hashCode is the id, this rejects items with different ids before the cast. An
        // object of another type with a matching hash is then rejected by the instanceof check.
        if (this.hashCode() != o.hashCode()){
            return false;
        }
        if (!(o instanceof PersonalDataItem)){
            return false;
        }
        PersonalDataItem other = (PersonalDataItem) o;
        // keys is compared with ArrayList.equals, so element order matters and each pair of
        // elements is matched with CodeKey.equals.
        return id == other.id
                && parentId == other.parentId
                && flags == other.flags
                && Objects.equals(this.name, other.name)
                && Objects.equals(this.number, other.number)
                && Objects.equals(this.position, other.position)
                && Objects.equals(this.keys, other.keys)
                && Objects.equals(this.email, other.email)
                && Objects.equals(this.userEnabled, other.userEnabled)
                && Objects.equals(this.isGlobal, other.isGlobal)
                && Objects.equals(this.expTime, other.expTime);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
