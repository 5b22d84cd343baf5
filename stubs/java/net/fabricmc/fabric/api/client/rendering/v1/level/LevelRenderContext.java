// Stand-in for Fabric API's level render context (not the real Fabric API): the camera-relative
// pose stack and the buffers world text is drawn into.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public record LevelRenderContext(PoseStack poseStack, MultiBufferSource bufferSource) {}
