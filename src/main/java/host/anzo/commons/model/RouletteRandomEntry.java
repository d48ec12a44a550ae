package host.anzo.commons.model;

/**
 * An entry for weighted roulette picks; chance is its weight.
 */
public interface RouletteRandomEntry {

    int chance();
}
