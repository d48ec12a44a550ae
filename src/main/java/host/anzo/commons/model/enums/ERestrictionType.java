package host.anzo.commons.model.enums;

public enum ERestrictionType {
    /**
     * The address is refused from then on.
     */
    BAN
}
