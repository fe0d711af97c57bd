/*
 * Names the two kinds of order: a sample or a full order.
 */
package dk.melnetix.eReolen.EReolenReader

enum class OrderType {
    SAMPLE, ORDER
}
