/*
 * Draws an animated audio visualizer from raw byte buffers. Each updateVisualizer call stores the
 * buffer and adjusts every bubble's speed from its share of the bytes. It also eases BAR_COUNT
 * sampled levels into smoothedBytes and requests a redraw. onDraw renders from that shared state
 * and moves the bubbles one step per frame. A main-thread Handler advances currentMode on a fixed
 * delay until the view detaches, and the colours from setColorScheme feed gradients rebuilt on
 * size or colour changes.
 */
package com.zalvorio.autotagger.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VisualizerView extends View {
    private final Paint paint = new Paint();
    private final Path path = new Path();
    /**
     * Last buffer passed in; onDraw draws nothing while it is null.
     */
    private byte[] rawBytes;
    private Shader mainShader;
    
    private List<Bubble> bubbles;
    private static final int BUBBLE_COUNT = 20;
    /**
     * One eased level per bar, starting at 0 and moving toward targets between 128 and 256.
     */
    private float[] smoothedBytes;
    private static final float SMOOTHING_FACTOR = 0.2f;
    private static final int BAR_COUNT = 10;
    private int colorPrimary = 0xFF00E5FF; // Default cyan
    private int colorSecondary = 0xFFAA00FF; // Default purple

    private enum VisualizerMode {
        BUBBLES,
        COLORFUL_BARS,
        FULL_SCREEN_WAVE,
        LIQUID_CIRCLE,
        RAINBOW_ROAD
    }

    private VisualizerMode currentMode = VisualizerMode.BUBBLES;

    private final Handler switchHandler = new Handler(Looper.getMainLooper());
    private static final long SWITCH_INTERVAL_MS = 50000000;
    /**
     * Reschedules itself after every run, so the mode keeps advancing until onDetachedFromWindow
     * removes it.
     */
    private final Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            cycleMode();
            switchHandler.postDelayed(this, SWITCH_INTERVAL_MS);
        }
    };

    private List<Circle> circles = new ArrayList<>();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        smoothedBytes = new float[BAR_COUNT];
        bubbles = new ArrayList<>();
        Random random = new Random();
        
        for (int i = 0; i < BUBBLE_COUNT; i++) {
            bubbles.add(new Bubble(random));
        }

        switchHandler.postDelayed(switchRunnable, SWITCH_INTERVAL_MS);
    }

    public void setColorScheme(int primaryColor, int secondaryColor) {
        this.colorPrimary = primaryColor;
        this.colorSecondary = secondaryColor;
        recreateShaders();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recreateShaders();
        
        // Reset bubble positions when view size changes
        for (Bubble bubble : bubbles) {
            // Puts each bubble just below the bottom edge in a random column, so it rises into
            // view; until this runs, x and y hold the constructor's values of 0 to 999.
            bubble.y = h + bubble.radius;
            bubble.x = (float) (Math.random() * w);
        }
    }

    private void recreateShaders() {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero, so nothing is built until onSizeChanged calls this
        // again.
        if (width == 0 || height == 0) return;

        mainShader = new LinearGradient(
            0, height, 0, 0,
            new int[]{colorSecondary, colorPrimary},
            null,
            Shader.TileMode.CLAMP
        );
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-rescheduling mode timer once the view leaves the window.
        switchHandler.removeCallbacks(switchRunnable);
    }

    public void updateVisualizer(byte[] bytes) {
        // A non-null buffer must also be non-empty, since every bubble reads at least index 0.
        if (bytes == null) return;

        this.rawBytes = bytes;

        // Update bubble speed based on the bytes
        for (int i = 0; i < bubbles.size(); i++) {
            Bubble bubble = bubbles.get(i);
            // Use the byte value to control the bubble speed
            float byteIntensity = bytes[(bytes.length * i) / bubbles.size()] + 128;
            // The target is 2 plus up to 0.5 by intensity, then raised to at least 20 on the next
            // line; the speed then moves a tenth of the way toward it.
            float targetSpeed = 2 + (byteIntensity / 255f) * 0.5f;
            targetSpeed = Math.max(targetSpeed, 20);
            // Smooth transition for the speed
            bubble.speed += (targetSpeed - bubble.speed) * 0.1f;
        }

        for (int i = 0; i < bubbles.size(); i++) {
            Bubble bubble = bubbles.get(i);
            float byteIntensity = bytes[(bytes.length * i) / bubbles.size()] + 128;
            // Adds a further 0 to 2 to the speed on every call, in proportion to the byte's
            // intensity.
            float speedIncrease = (byteIntensity / 255f) * 2f;
            bubble.speed += speedIncrease;
        }

        // Samples evenly spaced bytes: with 1024 bytes the step is 102, so the bars read indices
        // 0, 102, ..., 918. With fewer than 10 bytes the step is 0 and every bar reads index 0.
        int step = bytes.length / BAR_COUNT;
        for (int i = 0; i < BAR_COUNT; i++) {
            if (i * step < bytes.length) {
                // Math.abs of the promoted byte gives 0 to 128, so the target lies between 128 and
                // 256.
                float targetValue = Math.abs(bytes[i * step]) + 128;
                // Exponential easing: a level at 0 with a target of 200 becomes 40 after one call
                // and 72 after two.
                smoothedBytes[i] += (targetValue - smoothedBytes[i]) * SMOOTHING_FACTOR;
            }
        }
        
        invalidate();
    }

    private void cycleMode() {
        // Wraps past the last constant: from RAINBOW_ROAD, ordinal 4, (4 + 1) % 5 gives 0, which
        // is BUBBLES.
        int nextModeIndex = (currentMode.ordinal() + 1) % VisualizerMode.values().length;
        currentMode = VisualizerMode.values()[nextModeIndex];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rawBytes == null) return;
        
        // Every mode currently renders the bubble visualization
        switch (currentMode) {
            default:
                drawBubbles(canvas);
                break;
        }
    }
    
    /**
     * Draws vertical bars rising from the bottom edge, each centred in an equal slot. At width
     * 1000 the slots are 100 px, the centres fall at 50, 150 and so on, and each stroke is 80 px.
     * The height is level/255 of half the view height. The shader is cleared afterwards so that
     * later drawing with the shared paint is not tinted.
     */
    private void drawColorfulBars(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(mainShader);

        int width = getWidth();
        int height = getHeight();

        for (int i = 0; i < BAR_COUNT; i++) {
            float barWidth = width / (float) BAR_COUNT;
            float x = i * barWidth + barWidth / 2;

            float normalizedBarHeight = smoothedBytes[i] / 255f;
            float barHeight = normalizedBarHeight * (height * 0.5f);

            paint.setStrokeWidth(barWidth * 0.8f);
            canvas.drawLine(x, height, x, height - barHeight, paint);
        }

        paint.setShader(null);
    }
    
    /**
     * Strokes a polyline that starts at the left edge at mid-height and passes through one point
     * per bar, coloured by a gradient built on each call. Each point's offset is (level - 128) /
     * 128 of 40% of the height, downward for levels above 128, so a level of 192 sits 20% of the
     * height below centre.
     */
    private void drawFullScreenWave(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);

        // Wave visualization with multiple colors
        int[] colors = new int[3];
        colors[0] = colorSecondary;
        colors[1] = colorPrimary;
        colors[2] = colorSecondary;

        Shader waveShader = new LinearGradient(
                0, 0, getWidth(), 0,
                colors,
                null,
                Shader.TileMode.CLAMP
        );

        paint.setShader(waveShader);

        int width = getWidth();
        int height = getHeight();
        float centerY = height / 2f;

        path.reset();
        path.moveTo(0, centerY);

        for (int i = 0; i < BAR_COUNT; i++) {
            float x = i * (width / (float) BAR_COUNT);
            float waveHeight = (smoothedBytes[i] - 128) / 128f * (height * 0.4f);
            float y = centerY + waveHeight;
            path.lineTo(x, y);
        }

        canvas.drawPath(path, paint);
        paint.setShader(null);
    }

    /**
     * Fills a closed ten-point shape around the centre, with a vertex every 36 degrees, then
     * outlines it in white. Each radius is the base, 20% of the shorter side, plus up to 1.5 times
     * the base by level. Alpha is set after the colour because setColor replaces it.
     */
    private void drawLiquidCircle(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colorPrimary);
        paint.setAlpha(180);
        
        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;
        float baseRadius = Math.min(width, height) * 0.2f;
        
        path.reset();
        
        for (int i = 0; i < BAR_COUNT; i++) {
            double angle = Math.toRadians(i * (360.0 / BAR_COUNT));
            float radius = baseRadius + (smoothedBytes[i] / 255f) * (baseRadius * 1.5f);
            
            float x = (float) (centerX + Math.cos(angle) * radius);
            float y = (float) (centerY + Math.sin(angle) * radius);
            
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        
        path.close();
        canvas.drawPath(path, paint);
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4f);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws each bar as two strokes mirrored up and down from the centre. They use a radial
     * gradient that fades from primary through secondary to transparent at half the width.
     */
    private void drawRainbowRoad(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(15f);

        int width = getWidth();
        int height = getHeight();
        float centerY = height / 2f;

        // Radial gradient for rainbow effect
        RadialGradient rainbowShader = new RadialGradient(
                width / 2f, centerY,
                width / 2f,
                new int[]{
                        colorPrimary,
                        colorSecondary,
                        0x00000000
                },
                null,
                Shader.TileMode.CLAMP
        );

        paint.setShader(rainbowShader);

        // Mirrored bars around the vertical center
        for (int i = 0; i < BAR_COUNT; i++) {
            float x = i * (width / (float) BAR_COUNT) + (width / (float) BAR_COUNT) / 2;
            float barHeight = (smoothedBytes[i] / 255f) * (height * 0.5f);

            canvas.drawLine(x, centerY, x, centerY - barHeight, paint);
            canvas.drawLine(x, centerY, x, centerY + barHeight, paint);
        }

        paint.setShader(null);
    }
    
    /**
     * Draws the bubbles in alternating primary and secondary colours and moves each one frame.
     * Every bubble rises by its own speed plus a shared boost of average level / 255 times 15, so
     * an average of 170 adds 10 px. A bubble fully above the top returns below the bottom with a
     * radius from 20 up to 80.
     */
    private void drawTwoColorBubbles(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        int width = getWidth();
        int height = getHeight();

        float sum = 0;
        for (float value : smoothedBytes) {
            sum += value;
        }
        float averageLevel = sum / smoothedBytes.length;
        float speedMultiplier = (averageLevel / 255f) * 15;
        for (int i = 0; i < bubbles.size(); i++) {
            Bubble bubble = bubbles.get(i);
            paint.setColor(i % 2 == 0 ? colorPrimary : colorSecondary); // Alternate between primary and secondary colors
            paint.setAlpha((int) (bubble.alpha * 255));
            canvas.drawCircle(bubble.x, bubble.y, bubble.radius, paint);

            // Move the bubble upwards
            bubble.y -= (bubble.speed + speedMultiplier);

            // Apply sinusoidal movement for swaying effect
            bubble.x += Math.sin(bubble.y / 50) * 2;

            // If bubble goes off-screen, reset it
            if (bubble.y + bubble.radius < 0) {
                bubble.y = height + bubble.radius;
                bubble.x = (float) (Math.random() * width);
                bubble.radius = (float) (Math.random() * 60) + 20;
            }
        }

    }

    private void drawBubbles(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        int width = getWidth();
        int height = getHeight();
        // Calculate the average bar level
        float sum = 0;
        for (float value : smoothedBytes) {
            sum += value;
        }
        float averageLevel = sum / smoothedBytes.length;
        // Shared upward boost for this frame: an average level of 204 adds 12 px to every bubble's
        // rise.
        float speedMultiplier = (averageLevel / 255f) * 15;
        int color = 0;

        for (int i = 0; i < bubbles.size(); i++) {
            Bubble bubble = bubbles.get(i);
            Random random = new Random();
            // Picks a new random colour for each bubble on every frame, except bubbles 0, 8 and
            // 16, which use the primary colour. The last colour picked also feeds the wave
            // gradient.
            color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
            paint.setColor(i % 8 == 0 ?colorPrimary: color );
            paint.setAlpha((int) (bubble.alpha * 255));

            // Draw the bubble
            canvas.drawCircle(bubble.x, bubble.y, bubble.radius, paint);

            // Move the bubble upwards
            bubble.y -= (bubble.speed + speedMultiplier + bubble.dy);

            // Apply sinusoidal movement for left-right swaying
            bubble.x += Math.sin(bubble.y / 50) * 2 + bubble.dx;

            // If bubble goes off the screen horizontally, bounce it
            if (bubble.x - bubble.radius < 0 || bubble.x + bubble.radius > width) {
                // Reverse the horizontal direction and move it slightly within bounds
                bubble.x = Math.max(bubble.radius, Math.min(bubble.x, width - bubble.radius));
                // The clamp keeps the whole circle inside the width, and flipping dx turns the
                // drift back inward.
                bubble.dx = -bubble.dx; // Reverse horizontal direction
            }

            // If bubble goes off the screen vertically, reset it
            if (bubble.y + bubble.radius < 0) {
                // Respawns the bubble just below the bottom edge with new drift values between -2
                // and 2. A negative dy makes it rise more slowly than its speed.
                bubble.y = height + bubble.radius;
                bubble.x = (float) (Math.random() * width);
                bubble.radius = (float) (Math.random() * 60) + 20;

                // Randomize direction for better swaying effect
                bubble.dx = (float) (Math.random() * 4 - 2);
                bubble.dy = (float) (Math.random() * 4 - 2);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10f);

        // While a shader is set it supplies the stroke's colour, so the setColor calls in the
        // loops below do not change the hue.
        LinearGradient waveShader = new LinearGradient(
                0, 0, getWidth(), 0,
                new int[]{
                        colorSecondary,
                        color,
                        color
                },
                null,
                Shader.TileMode.CLAMP
        );

        paint.setShader(waveShader);

        float centerY = height / 2f;
        path.reset();
        // All three layers extend this single path, so each layer's first point is joined to the
        // previous layer's last point.
        path.moveTo(0, centerY);

        // Create complex wave pattern
        for (int i = 0; i < BAR_COUNT; i++) {
            // Alternate color based on index
            paint.setColor(i % 8 == 0 ? colorPrimary : color);
            float x = i * (width / (float) BAR_COUNT);
            // A level of 192 puts this point 10% of the height below centre.
            float waveHeight = (smoothedBytes[i] - 128) / 128f * (height * 0.2f);
            float y = centerY + waveHeight;

            path.lineTo(x, y);
            // After each centre point the path sweeps from x = 0 across the width at about a
            // quarter of the height, using this bar's level for all ten points.
            for (int j = 0; j < BAR_COUNT; j++) {
                paint.setColor(i % 4 == 0 ? colorPrimary : color);
                float fundamental = (smoothedBytes[i] - 128) / 128f;

                y = (height / 4f) + fundamental * (height * 0.2f);

                path.lineTo(j * (width / (float) BAR_COUNT), y);
            }
        }
        // Second wave layer
        for (int i = 0; i < BAR_COUNT; i++) {
            paint.setColor(i % 8 == 0 ? colorPrimary : color);
            float x = i * (width / (float) BAR_COUNT);

            // Modulate wave based on audio spectrum
            float fundamental = (smoothedBytes[i] - 128) / 128f;
            float waveOffset = fundamental * (height * 0.2f);

            // The second and third layers follow the per-bar levels around an eighth and a
            // sixteenth of the height.
            float y = (height / 8f) + waveOffset;
            path.lineTo(x, y);
        }

        // Third wave layer
            for (int i = 0; i < BAR_COUNT; i++) {
                float x = i * (width / (float) BAR_COUNT);
                float fundamental = (smoothedBytes[i] - 128) / 128f;

                float waveOffset =
                                        fundamental *
                                        (height * 0.2f);

                float y = (height / 16f) + waveOffset;
                path.lineTo(x, y);
            }

        canvas.drawPath(path, paint);
        paint.setShader(null);

    }

    /**
     * Adds five new random circles on each call, then draws every circle in the list and moves it
     * up by its speed with a sine sway. A circle fully above the top is sent back below the bottom
     * edge.
     */
    private void drawCircles(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        int width = getWidth();
        int height = getHeight();
        Random random = new Random();

        // Add new circles
        for (int i = 0; i < 5; i++) {
            circles.add(new Circle(random));
        }

        for (Circle circle : circles) {
            // Set color dynamically
            paint.setColor(circle.color);
            paint.setAlpha((int) (circle.alpha * 255));

            // Draw the circle
            canvas.drawCircle(circle.x, circle.y, circle.radius, paint);

            // Update circle properties
            circle.y -= circle.speed;
            circle.x += Math.sin(circle.y / 30) * 2;

            // Reset position if out of bounds
            if (circle.y + circle.radius < 0) {
                circle.resetPosition(width, height);
            }
        }
    }

    /**
     * Mutable state for one bubble, read and changed by updateVisualizer and the drawing methods.
     */
    public static class Bubble {
        float x, y, radius, speed, alpha;
        float dx, dy; // Direction of movement

        Bubble(Random random) {
            radius = random.nextInt(51) + 50; // Radius between 50 and 100
            speed = random.nextInt(5) + 2;   // Speed between 2 and 6
            alpha = random.nextFloat() * 0.5f + 0.3f; // Alpha between 0.3 and 0.8
            // Provisional position; onSizeChanged moves the bubble below the bottom edge once the
            // view has a size.
            x = random.nextInt(1000);
            y = random.nextInt(1000);
            // Randomize initial direction
            dx = (random.nextFloat() - 0.5f) * 4;  // Horizontal direction
            dy = (random.nextFloat() - 0.5f) * 4;  // Vertical direction
        }
    }
    /**
     * One circle with a fixed random colour, first placed as if the view were 100 by 100.
     */
    private static class Circle {
        float x, y, radius, speed, alpha;
        int color;

        Circle(Random random) {
            radius = random.nextInt(60) + 20;
            speed = random.nextInt(5) + 2;
            alpha = random.nextFloat() * 0.5f + 0.3f;
            color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
            resetPosition(100, 100); // Default size
        }

        /**
         * Puts the circle in a random column in [0, width), just below the bottom edge. nextInt
         * needs a positive width.
         */
        void resetPosition(int width, int height) {
            x = new Random().nextInt(width);
            y = height + radius;
        }
    }
}
