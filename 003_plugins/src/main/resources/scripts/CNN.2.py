# NAME Conv2D 5 kernels - Dense 64 - Dense 16
# LAYERS Conv2D(3x3, 5 fixed kernels), MaxPooling2D(8), Dense(64, relu), Dense(16, relu), Dense(softmax)
# LOSS_FUNCTION categorical cross-entropy
# LAST_ACTIVATION softmax
# Network definition, inlined by doTraining.py: a Conv2D layer of fixed 3x3 kernels (smoothing, edges in
# four directions and a Laplacian) on each colour channel, ReLU, max pooling, then two dense layers
# trained with Adam. It sets convKernels, poolSize and model.
from sklearn.neural_network import MLPClassifier
convKernels = [
	[[1, 2, 1], [2, 4, 2], [1, 2, 1]],
	[[-1, -2, -1], [0, 0, 0], [1, 2, 1]],
	[[-1, 0, 1], [-2, 0, 2], [-1, 0, 1]],
	[[0, 1, 2], [-1, 0, 1], [-2, -1, 0]],
	[[0, -1, 0], [-1, 4, -1], [0, -1, 0]],
]
poolSize = 8
model = MLPClassifier(hidden_layer_sizes=(64, 16), activation='relu', solver='adam', batch_size=8,
	learning_rate_init=0.003, alpha=0.0001, random_state=0)
