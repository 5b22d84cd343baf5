// Stand-in for the game's render pipeline handle (not the game).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
