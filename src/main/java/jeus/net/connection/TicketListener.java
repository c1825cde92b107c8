package jeus.net.connection;

/**
 * Told when it gets the Ticket it asked for with Ticket.acquire(listener); it calls
 * Ticket.release() when done.
 */
public interface TicketListener {
    void onAcquire(Ticket ticket);
}
