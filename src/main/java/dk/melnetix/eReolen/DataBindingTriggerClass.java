/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package dk.melnetix.eReolen;

public class DataBindingTriggerClass {
}
