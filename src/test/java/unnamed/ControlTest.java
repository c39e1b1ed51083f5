package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The user's keys, fed to the canvas, move and play the controlled home player. */
public class ControlTest {
    @Test
    public void keysMovePassShootSwitchStealAndJump() throws Exception {
        Pitch match = Emulator.match();
        Ball ball = Emulator.ball();
        Emulator.tipOff();
        Racer user;
        synchronized (BaseCanvas.lock) {
            user = match.currentPlayer;
            if (ball.handler != null) {
                ball.releaseHandler(ball.handler, Emulator.getInt(match, "gameTime"), 0);
            }
            ball.setHandler(user, true, Emulator.getInt(match, "gameTime"), 0);
        }
        assertTrue("the user plays the home side", user.side);

        int x = user.position.x;
        int direction = user.facingForward ? Emulator.RIGHT : Emulator.LEFT;
        Emulator.press(direction);
        Thread.sleep(600);
        Emulator.release(direction);
        assertTrue("the player ran toward the basket", user.facingForward ? user.position.x > x : user.position.x < x);

        // A tap of fire opens the pass choice; fire again passes to the chosen team-mate.
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the pass choice", 2000, () -> Emulator.flag(11));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the catch", 5000, () -> ball.handler != null && ball.handler != user);
        Racer receiver;
        synchronized (BaseCanvas.lock) {
            receiver = ball.handler;
            assertTrue(receiver.side);
            assertSame("control follows the pass", receiver, match.currentPlayer);
        }

        // Holding fire jumps and shows the meter; letting go releases the shot.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the jump shot", 3000, () -> receiver.state == 5 || receiver.state == 7);
        Emulator.waitFor("the shot meter", 2000, () -> match.meterActive);
        Emulator.release(Emulator.FIRE);
        Emulator.waitFor("the shot", 5000, () -> ball.handler != receiver);
        synchronized (BaseCanvas.lock) {
            assertSame(receiver, ball.lastShooter);
        }

        // On defence: the star key switches to the home player nearest the ball, 0 steals and fire
        // jumps toward a holder a few steps away. Each key goes in under the lock, so that the
        // frame that takes it sees the scene as set.
        Racer holder = match.awayTeam.getPlayer(0);
        Racer before = match.currentPlayer;
        Racer nearest = match.homeTeam.getPlayer(before == match.homeTeam.getPlayer(0) ? 1 : 0);
        int toBasket = match.currentPlayer.facingForward ? -65536 : 65536;
        synchronized (BaseCanvas.lock) {
            defend(match, ball, holder);
            for (int i = 0; i < 5; i++) {
                match.homeTeam.getPlayer(i).setPosition(-toBasket * 12, 400000);
            }
            nearest.setPosition(ball.position.x + toBasket, ball.position.z);
            Emulator.start().keyPressed(Emulator.STAR);
        }
        Emulator.release(Emulator.STAR);
        assertNotSame("the star key switched the player", before, match.currentPlayer);
        assertSame(nearest, match.currentPlayer);

        synchronized (BaseCanvas.lock) {
            defend(match, ball, holder);
            Emulator.start().keyPressed(Emulator.STEAL);
        }
        Emulator.release(Emulator.STEAL);
        assertEquals("steal attempt", 9, nearest.state);

        Emulator.waitFor("the steal attempt to end", 3000, () -> nearest.state <= 4);
        synchronized (BaseCanvas.lock) {
            defend(match, ball, holder);
            nearest.setPosition(holder.position.x + toBasket * 7 / 4, holder.position.z);
            Emulator.start().keyPressed(Emulator.FIRE);
        }
        Emulator.release(Emulator.FIRE);
        assertEquals("jump", 8, nearest.state);
    }

    /** Gives the ball back to the away holder, standing. */
    private static void defend(Pitch match, Ball ball, Racer holder) throws Exception {
        int gameTime = Emulator.getInt(match, "gameTime");
        if (ball.handler != holder) {
            if (ball.handler != null) {
                ball.releaseHandler(ball.handler, gameTime, 0);
            }
            ball.setHandler(holder, true, gameTime, 0);
        }
        holder.setState(0, gameTime);
    }
}
