package de.cyrazo.wifirepeater.ui.view

/**
 * This class implements a spring-like motion for the gauge view, used for the
 * rotation of the gauge needle.
 * The motion is driven by a spring force towards the target position, slowed
 * down by damping.
 *
 * This is auxiliary to the GaugeView class.
 */
class Dynamics(var springiness: Float, dampingRatio: Float) {
    var position = 0f
    var targetPos = 0f
    var velocity = 0f
    var damping = 0f
    var lastTime = 0L

    /**
     * The value for the damping is calculated as twice the damping ratio, times the square root
     * of the stiffness modulus.
     */
    init {
        // For example, springiness 100 and damping ratio 0.5 give damping 2 * 0.5 * 10 = 10.
        this.damping = 2 * dampingRatio * Math.sqrt(springiness.toDouble()).toFloat()
    }

    fun setPosition(position: Float, now: Long) {
        this.position = position
        // Resetting the time makes the next update measure its step from this call, not from an
        // older frame.
        this.lastTime = now
    }

    fun setTargetPosition(targetPosition: Float, now: Long) {
        this.targetPos = targetPosition
        this.lastTime = now
    }

    /**
     * The force used to update the current position is a function of the distance between
     * the current and the target position, the stiffness modulus, the current velocity and
     * the damping. This results in a movement similar to that of an oscillating spring.
     */
    fun update(now: Long) {
        // Cap the time step at 50 ms to prevent large jumps.
        val dt = Math.min(now - lastTime, 50L).toFloat() / 1000f
        // Distance from current to target value.
        val x = position - targetPos
        // This is the calculation for the acceleration force.
        val acceleration = -springiness * x - damping * velocity
        // Here we update velocity and position using the acceleration.
        velocity += acceleration * dt
        // Position advances with the velocity just updated in this step, not the previous one.
        position += velocity * dt
        // The next dt is measured from here. A 200 ms gap before the next call still yields only
        // dt = 0.05 s.
        lastTime = now
    }

    /**
     * Checks whether the motion has settled, so that redrawing can stop.
     */
    val isAtRest: Boolean
        get() {
            // Both checks must hold, so a needle swinging fast through the target is not at rest.
            return Math.abs(velocity) < TOLERANCE && Math.abs(targetPos - position) < TOLERANCE
        }

    companion object {
        private val TOLERANCE = 0.01f
    }
}
