# Trains a network on the images of the training folder, one subfolder of images per class (population).
# This file is a template: the plug-in fills in the value on each line that follows a 'REPLACE NEXT' line,
# inlines the chosen network definition (a CNN.<n>.py file) and runs the result with python3
# (numpy, scikit-learn and Pillow). It writes the saved model, runInfo.xml with the accuracy and loss of
# each epoch, the loss and accuracy curves, and prints the network report between '# REPORT' lines.
import os
import pickle
import xml.etree.ElementTree as ET

import numpy as np
from PIL import Image, ImageDraw
from sklearn.metrics import log_loss

# REPLACE NEXT
trainingDir = 'TRAINING_DIR'
# REPLACE NEXT
runDir = 'RUN_DIR'
# REPLACE NEXT
savedModel = 'SAVED_MODEL'
# REPLACE NEXT
modelRunInfo = 'MODEL_RUN_INFO'
# REPLACE NEXT
modelName = 'MODEL_NAME'
# REPLACE NEXT
numEpochs = NUM_EPOCHS

# The network definition: sets convKernels, poolSize and model
# REPLACE NEXT
MODEL_CREATION


def readImage(path, size):
	"""Return the image as an array (height, width, 3) of values 0..1, resized to size (width, height)."""
	img = Image.open(path).convert('RGB')
	if img.size != tuple(size):
		img = img.resize(tuple(size))
	return np.asarray(img, dtype=np.float32) / 255.0


def conv2D(image, kernels):
	"""Correlate each colour channel with each kernel (zero padded, same size) and apply ReLU: (h, w, 3, k)."""
	h, w, c = image.shape
	kh, kw = len(kernels[0]), len(kernels[0][0])
	padded = np.pad(image, ((kh // 2, kh // 2), (kw // 2, kw // 2), (0, 0)))
	out = np.zeros((h, w, c, len(kernels)), dtype=np.float32)
	for k, kernel in enumerate(kernels):
		for dy in range(kh):
			for dx in range(kw):
				if kernel[dy][dx] != 0:
					out[:, :, :, k] += kernel[dy][dx] * padded[dy:dy + h, dx:dx + w, :]
	return np.maximum(out, 0)


def maxPool(maps, size):
	h, w = maps.shape[0] // size * size, maps.shape[1] // size * size
	m = maps[:h, :w].reshape((h // size, size, w // size, size) + maps.shape[2:])
	return m.max(axis=(1, 3))


def features(image, kernels, size):
	return maxPool(conv2D(image, kernels), size).ravel()


def drawCurves(fileName, title, train, val):
	"""Plot the training (red) and validation (blue) values of each epoch into a PNG file."""
	width, height, margin = 600, 400, 50
	img = Image.new('RGB', (width, height), 'white')
	draw = ImageDraw.Draw(img)
	top = max(1.0, max(train + val))
	draw.rectangle([margin, margin, width - margin, height - margin], outline='black')
	draw.text((margin, 15), title + ' (red: training, blue: validation)', fill='black')
	draw.text((5, margin - 5), '%.2f' % top, fill='black')
	draw.text((5, height - margin - 5), '0', fill='black')
	draw.text((width // 2 - 20, height - margin + 15), 'Epochs', fill='black')
	for values, colour in ((train, 'red'), (val, 'blue')):
		step = (width - 2 * margin) / max(1, len(values) - 1)
		points = [(margin + i * step, height - margin - v / top * (height - 2 * margin)) for i, v in enumerate(values)]
		if len(points) > 1:
			draw.line(points, fill=colour, width=2)
	img.save(os.path.join(runDir, fileName))


# Read the training images; the class names are the sorted subfolder names
classNames = sorted(d for d in os.listdir(trainingDir) if os.path.isdir(os.path.join(trainingDir, d)))
paths, labels = [], []
for name in classNames:
	folder = os.path.join(trainingDir, name)
	for f in sorted(os.listdir(folder)):
		paths.append(os.path.join(folder, f))
		labels.append(name)
print('Training images: %d in classes %s' % (len(paths), ', '.join(classNames)))
imageSize = Image.open(paths[0]).size
X = np.array([features(readImage(p, imageSize), convKernels, poolSize) for p in paths])
y = np.array(labels)

# Hold out a fifth of each class for validation
rng = np.random.RandomState(0)
isVal = np.zeros(len(y), dtype=bool)
for name in classNames:
	idx = np.flatnonzero(y == name)
	rng.shuffle(idx)
	isVal[idx[:len(idx) // 5]] = True
train = ~isVal
val = isVal if isVal.any() else train

# Train for the given number of epochs, recording loss and accuracy of each
history = {'loss': [], 'accuracy': [], 'valLoss': [], 'valAccuracy': []}
for epoch in range(1, numEpochs + 1):
	model.partial_fit(X[train], y[train], classes=classNames)
	for key, sel in (('', train), ('val', val)):
		prob = model.predict_proba(X[sel])
		history[key + ('Loss' if key else 'loss')].append(float(log_loss(y[sel], prob, labels=model.classes_)))
		history[key + ('Accuracy' if key else 'accuracy')].append(float(np.mean(model.classes_[prob.argmax(axis=1)] == y[sel])))
	print('Epoch %d/%d - loss: %.4f - accuracy: %.4f - val_loss: %.4f - val_accuracy: %.4f' % (epoch, numEpochs,
		history['loss'][-1], history['accuracy'][-1], history['valLoss'][-1], history['valAccuracy'][-1]))

# Save the model with what prediction needs to prepare the images the same way
with open(savedModel, 'wb') as f:
	pickle.dump({'model': model, 'classNames': classNames, 'imageSize': imageSize,
		'convKernels': convKernels, 'poolSize': poolSize}, f)

# runInfo.xml: final values and one Epoch element per epoch
info = ET.Element('TrainingRunInfo', modelName=modelName, numEpochs=str(numEpochs), numImages=str(len(y)))
for key in history:
	info.set(key, '%.6f' % history[key][-1])
epochsElem = ET.SubElement(info, 'EpochInfo')
for i in range(numEpochs):
	ET.SubElement(epochsElem, 'Epoch', {k: '%.6f' % history[k][i] for k in history}, epoch=str(i + 1))
ET.ElementTree(info).write(modelRunInfo)

drawCurves('lossCurves.png', 'Loss', history['loss'], history['valLoss'])
drawCurves('accuracyCurves.png', 'Accuracy', history['accuracy'], history['valAccuracy'])

# The network report: one row per layer, fields separated by ':'
h, w = imageSize[1], imageSize[0]
rows = ['Layer:Output Shape:Param #', 'input:(%d, %d, 3):0' % (h, w)]
rows.append('conv2d (Conv2D, fixed):(%d, %d, %d):%d' % (h, w, 3 * len(convKernels), np.size(convKernels)))
rows.append('max_pooling2d (MaxPooling2D):(%d, %d, %d):0' % (h // poolSize, w // poolSize, 3 * len(convKernels)))
rows.append('flatten (Flatten):(%d):0' % X.shape[1])
for i, (coef, bias) in enumerate(zip(model.coefs_, model.intercepts_)):
	activation = model.out_activation_ if i == len(model.coefs_) - 1 else model.activation
	rows.append('dense_%d (Dense, %s):(%d):%d' % (i + 1, activation, coef.shape[1], coef.size + bias.size))
print('# REPORT')
print('\n'.join(rows))
print('# REPORT')
print('Saved model %s' % savedModel)
