/*
 * Models each order mutation queued in the outbox as an immutable subclass of a sealed class, so a
 * `when` over OutboxAction can be exhaustive. Each subclass fixes a constant action name and
 * derives the affected order id once, at construction, from its embedded Order, its target id or
 * its split checks. The companion set repeats those name strings literally.
 */
package com.example.restaurantpos.data

/**
 * OutboxAction: la union sellada (sealed class) de las mutaciones de orden
 * que se encolan en el outbox. Cada subclase lleva los campos que necesita
 * su acción (stockMultiplier, tableUpdate, customer,
 * refundedBy/voidedBy/reason, etc.) y expone el nombre de la acción y el id
 * de la orden afectada en [orderId].
 */
sealed class OutboxAction {
    /** Nombre de la acción. */
    abstract val name: String

    /** Id de la orden afectada. */
    abstract val orderId: String

    /**
     * stockMultiplier is one Int for the whole commit, unlike the per-entry stockDeltas list of
     * CommitOrderEdit.
     */
    data class CommitOrder(
        val order: Order,
        val items: List<OrderItem>,
        val payments: List<Payment>,
        val stockMultiplier: Int,
        val tableUpdate: Pair<String, String>?,
        val customer: Customer?
    ) : OutboxAction() {
        /**
         * name and orderId live in the class body, not the constructor, so the data-class equals,
         * hashCode, toString and componentN ignore them, while copy still recomputes orderId from
         * the new order.
         */
        override val name: String = "commitOrder"
        override val orderId: String = order.id
    }

    data class CommitOrderEdit(
        val order: Order,
        val items: List<OrderItem>,
        val payments: List<Payment>,
        val stockDeltas: List<Pair<String, Int>>,
        val tableUpdate: Pair<String, String>?,
        val customer: Customer?
    ) : OutboxAction() {
        override val name: String = "commitOrderEdit"
        override val orderId: String = order.id
    }

    /**
     * A non-null originalId always wins, even if the checks hold other orders: originalId "A" with
     * a first check on order "B" gives orderId "A".
     */
    data class SplitTicket(
        val checks: List<SplitCheck>,
        val originalId: String?,
        val decrementStock: Boolean,
        val occupyTable: String?
    ) : OutboxAction() {
        override val name: String = "splitTicket"

        // Sin originalId se usa la orden del primer check, o "" si no hay ninguna.
        override val orderId: String = originalId ?: checks.firstOrNull()?.order?.id ?: ""
    }

    /**
     * orderId mirrors targetOrderId only; newTable does not affect it.
     */
    data class TransferTicket(
        val targetOrderId: String,
        val newTable: String
    ) : OutboxAction() {
        override val name: String = "transferTicket"
        override val orderId: String = targetOrderId
    }

    /**
     * Only the target becomes orderId, so an empty or duplicated sourceIds list leaves it
     * unchanged.
     */
    data class MergeTickets(
        val sourceIds: List<String>,
        val targetOrderId: String
    ) : OutboxAction() {
        override val name: String = "mergeTickets"
        override val orderId: String = targetOrderId
    }

    data class DeleteOpenTicket(
        val targetOrderId: String
    ) : OutboxAction() {
        override val name: String = "deleteOpenTicket"
        override val orderId: String = targetOrderId
    }

    data class DeletePaidOrder(
        val targetOrderId: String
    ) : OutboxAction() {
        override val name: String = "deletePaidOrder"
        override val orderId: String = targetOrderId
    }

    data class RefundOrderWithStock(
        val targetOrderId: String,
        val refundedBy: String,
        val reason: String
    ) : OutboxAction() {
        override val name: String = "refundOrderWithStock"
        override val orderId: String = targetOrderId
    }

    /**
     * Unlike RefundOrderWithStock, this also carries a paid flag.
     */
    data class VoidOrderWithStock(
        val targetOrderId: String,
        val voidedBy: String,
        val paid: Boolean,
        val reason: String
    ) : OutboxAction() {
        override val name: String = "voidOrderWithStock"
        override val orderId: String = targetOrderId
    }

    /**
     * The set is not built from the subclasses, so a new subclass's name string must be added here
     * by hand to match.
     */
    companion object {
        /** Acciones que pasan por esta cola de outbox. */
        val OUTBOX_BACKED_ACTIONS = setOf(
            "commitOrder",
            "commitOrderEdit",
            "splitTicket",
            "transferTicket",
            "mergeTickets",
            "deleteOpenTicket",
            "deletePaidOrder",
            "refundOrderWithStock",
            "voidOrderWithStock"
        )
    }
}
