/*
 * Receives an integer sensitivity setting, which each input class maps to its own scale.
 */
package app.input;

public interface SensitivityListener
{
    void setSensitivity(final int sensitivity);
}
